package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Road builder entry point — hands the road start to {@link RoadGenScheduler#submit}.
 */
public class RoadTaskAsync {

    private static final boolean DEBUG = false;

    public static void reset() {}

    /** Submits a road starting at the center's X/Z, at the Y given by
     *  {@link CityRoadPlanner#centerRoadY}. Does nothing while the server is stopped. */
    public static void enqueueRoad(ServerLevel level, BlockPos center) {
        // Returns quietly with no level, no server, or a stopped server, so nothing is submitted
        // during shutdown.
        if (level == null || level.m_7654_() == null || level.m_7654_().m_129918_()) return;
        // Only Y is replaced; X and Z come straight from the centre.
        BlockPos start = new BlockPos(center.m_123341_(), CityRoadPlanner.centerRoadY(center), center.m_123343_());
        RoadGenScheduler.submit(level, start);
    }

}
