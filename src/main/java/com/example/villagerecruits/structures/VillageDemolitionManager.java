package com.example.villagerecruits.structures;

import com.example.villagerecruits.data.VillageDemolitionData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Works through the queued demolition jobs of {@link VillageDemolitionData}: a few columns of the
 * current box each tick, top down, leaving road-protected blocks; once every box is cleared the
 * village's tower footprint is forgotten and the job ends.
 */
public final class VillageDemolitionManager {

    private VillageDemolitionManager() {}

    /** Columns cleared per tick. */
    private static final int COLUMNS_PER_TICK = 4;
    /** Ticks a job may wait on unloaded columns before it is dropped. */
    private static final int MAX_STALL = 20 * 60 * 5;

    /** Advances the first queued job. */
    public static void tick(ServerLevel level) {
        VillageDemolitionData data = VillageDemolitionData.get(level);
        if (data.jobs.isEmpty()) return;
        VillageDemolitionData.Job job = data.jobs.get(0);
        int budget = COLUMNS_PER_TICK;
        while (budget > 0 && job.boxIndex < job.boxes.size()) {
            int[] b = job.boxes.get(job.boxIndex);
            int w = b[3] - b[0] + 1, d = b[5] - b[2] + 1;
            if (job.colIndex >= w * d) {
                job.boxIndex++;
                job.colIndex = 0;
                continue;
            }
            int x = b[0] + job.colIndex % w, z = b[2] + job.colIndex / w;
            if (!level.m_7232_(x >> 4, z >> 4)) {
                // Wait for the chunk instead of skipping part of the village.
                if (++job.stall > MAX_STALL) data.jobs.remove(0);
                data.m_77762_();
                return;
            }
            clearColumn(level, x, z, b[1], b[4]);
            job.colIndex++;
            job.stall = 0;
            budget--;
        }
        if (job.boxIndex >= job.boxes.size()) {
            if (!job.centerCleared) {
                TowerFootprint.remove(new BlockPos(job.cx, 0, job.cz));
                job.centerCleared = true;
            }
            data.jobs.remove(0);
        }
        data.m_77762_();
    }

    private static void clearColumn(ServerLevel level, int x, int z, int minY, int maxY) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = maxY; y >= minY; y--) {
            p.m_122178_(x, y, z);
            var st = level.m_8055_(p);
            if (st.m_60795_() || RoadProtectedTag.isProtected(st.m_60734_())) continue;
            level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
