package com.example.villagerecruits.structures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag {@code village_recruits:road_protected}: Blocks roads, demolition and blasts must leave standing: storage, beds, doors, built walls and the mod's own blocks.
 * Its members come from {@code data/village_recruits/tags/blocks/road_protected.json}, so data packs can extend it.
 */
public final class RoadProtectedTag {

    private RoadProtectedTag() {}

    /** The tag key. */
    public static final TagKey<Block> TAG =
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("village_recruits", "road_protected"));

    /** True when the block is in the tag. */
    public static boolean isProtected(Block block) {
        return block != null && block.m_49966_().m_204336_(TAG);
    }
}
