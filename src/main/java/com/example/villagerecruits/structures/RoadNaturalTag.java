package com.example.villagerecruits.structures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag {@code village_recruits:road_natural}: Natural terrain (dirt, sand, stone, gravel...) that a road may level or replace.
 * Its members come from {@code data/village_recruits/tags/blocks/road_natural.json}, so data packs can extend it.
 */
public final class RoadNaturalTag {

    private RoadNaturalTag() {}

    /** The tag key. */
    public static final TagKey<Block> TAG =
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("village_recruits", "road_natural"));

    /** True when the block is in the tag. */
    public static boolean isNatural(Block block) {
        return block != null && block.m_49966_().m_204336_(TAG);
    }
}
