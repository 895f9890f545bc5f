package com.example.villagerecruits.structures.workers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Decides where village work may be handed out: only where the village is simulated. */
public final class WorkerBuildDispatcher {

    private WorkerBuildDispatcher() {}

    /** True when the village center's chunk runs entities, so its workers can act. */
    public static boolean isVillageOnline(ServerLevel level, BlockPos center) {
        return level != null && center != null && level.m_143340_(center);
    }
}
