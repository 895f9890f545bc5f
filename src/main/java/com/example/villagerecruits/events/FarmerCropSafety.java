package com.example.villagerecruits.events;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps workers from trampling crops: tells whether an entity stands on farmland (or in a
 * crop growing on it), where jumping or climbing would turn the field back into dirt.
 */
public final class FarmerCropSafety {

    private FarmerCropSafety() {}

    /** True when {@code entity} stands on farmland or inside a crop/stem block. */
    public static boolean isOnFarmland(Entity entity) {
        if (entity == null || entity.m_9236_() == null) return false;
        BlockPos feet = entity.m_20183_();
        BlockState at = entity.m_9236_().m_8055_(feet);
        // Standing in the crop itself (feet cell) or on a partial farmland block.
        if (at.m_60734_() instanceof CropBlock || at.m_60734_() instanceof StemBlock) return true;
        if (at.m_60713_(Blocks.f_50093_)) return true;
        return entity.m_9236_().m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50093_);
    }
}
