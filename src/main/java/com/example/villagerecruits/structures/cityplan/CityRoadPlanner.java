package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.structures.TowerFootprint;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Road geometry around a village center: the founding cross and the height roads start at. */
public final class CityRoadPlanner {

    private CityRoadPlanner() {}

    /** Length of each arm of the founding cross, from the center. */
    public static final int CROSS_ARM = 32;

    /** Y the village's roads start at: the tower's recorded ground level. */
    public static int centerRoadY(BlockPos center) {
        return TowerFootprint.groundY(center);
    }

    /** Tips of the four arms of the founding cross (north, east, south, west) at the road Y. */
    public static List<BlockPos> standaloneCrossTips(BlockPos center) {
        int y = centerRoadY(center);
        int x = center.m_123341_(), z = center.m_123343_();
        return List.of(new BlockPos(x, y, z - CROSS_ARM), new BlockPos(x + CROSS_ARM, y, z),
                new BlockPos(x, y, z + CROSS_ARM), new BlockPos(x - CROSS_ARM, y, z));
    }
}
