package com.example.villagerecruits.structures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Block tag {@code village_recruits:road_soft}: Soft plant cover (grass, flowers, saplings, snow layers) that is passed through or cleared like air when finding ground.
 * Its members come from {@code data/village_recruits/tags/blocks/road_soft.json}, so data packs can extend it.
 */
public final class RoadSoftTag {

    private RoadSoftTag() {}

    /** The tag key. */
    public static final TagKey<Block> TAG =
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("village_recruits", "road_soft"));

    /** True when the block is in the tag. */
    public static boolean isSoft(Block block) {
        return block != null && block.m_49966_().m_204336_(TAG);
    }
}
