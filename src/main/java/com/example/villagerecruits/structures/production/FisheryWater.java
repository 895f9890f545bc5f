package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Where a fishery's water actually is.
 *
 * <p>Samples a grid around an anchor for columns whose surface is water and
 * which hold at least {@code FISHERY_MIN_DEPTH} blocks of fluid, and picks the
 * nearest such column. Too few passing columns means no fishable water.</p>
 */
public final class FisheryWater {

    private FisheryWater() {}

    /**
     * The cell to board from, and how many deep-water grid cells were counted.
     */
    public record Survey(BlockPos surface, int cells) {}

    /** Grid stride: coarse enough to be cheap, fine enough not to step over a bay. */
    private static final int STRIDE = 4;

    /**
     * The nearest fishable water around {@code anchor}, or {@code null} when
     * fewer than the configured number of deep cells are found.
     */
    public static Survey survey(ServerLevel level, BlockPos anchor) {
        if (level == null || anchor == null) return null;

        int radius = VRConfig.COMMON.FISHERY_WATER_RADIUS.get();
        int minDepth = VRConfig.COMMON.FISHERY_MIN_DEPTH.get();
        int minCells = VRConfig.COMMON.FISHERY_MIN_WATER_CELLS.get();

        int cells = 0;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // The grid starts at -radius, so the anchor's own column is sampled only when radius is a
        // multiple of 4. Radius 32 gives 17×17 = 289 columns; radius 10 skips the anchor.
        for (int dx = -radius; dx <= radius; dx += STRIDE) {
            for (int dz = -radius; dz <= radius; dz += STRIDE) {
                int x = anchor.m_123341_() + dx;
                int z = anchor.m_123343_() + dz;
                // Never force-load: an unloaded column is simply not counted.
                if (!level.m_7232_(x >> 4, z >> 4)) continue;

                BlockPos top = deepWaterTop(level, x, z, minDepth);
                if (top == null) continue;
                cells++;

                // Nearest passing cell wins.
                double d = anchor.m_123331_(top);
                if (d < bestDist) {
                    bestDist = d;
                    best = top;
                }
            }
        }

        // Both conditions must hold. best is the nearest passing column, while cells counts every
        // passing column.
        if (best == null || cells < minCells) return null;
        return new Survey(best, cells);
    }

    /** Boolean form of {@link #survey}. */
    public static boolean hasFishableWater(ServerLevel level, BlockPos anchor) {
        return survey(level, anchor) != null;
    }

    /**
     * The topmost water block of this column, but only if the column is at
     * least {@code minDepth} of fluid deep. Null for dry ground or for a
     * shallow column.
     */
    private static BlockPos deepWaterTop(ServerLevel level, int x, int z, int minDepth) {
        // The heightmap gives the first y above the topmost non-air block, so -1 is that block. A
        // column topped by any non-water block is rejected even when water lies beneath it.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (y <= level.m_141937_()) return null;

        BlockPos top = new BlockPos(x, y, z);
        // The surface block itself must be water.
        if (level.m_6425_(top).m_76152_() != Fluids.f_76193_
                && level.m_6425_(top).m_76152_() != Fluids.f_76192_) {
            return null;
        }

        int depth = 0;
        // Depth is counted downward from the surface. Example: minDepth 3 at y=62 reads 62, 61 and
        // 60. Below the surface any fluid counts. With minDepth 0 or less, a water surface alone
        // passes.
        for (int i = 0; i < minDepth; i++) {
            BlockPos p = new BlockPos(x, y - i, z);
            // Stops at the world's minimum height, so a column that runs down to it cannot reach
            // the depth through blocks below the world.
            if (p.m_123342_() <= level.m_141937_()) break;
            FluidState f = level.m_6425_(p);
            if (!f.m_76178_()) {
                depth++;
            } else {
                // The first block without fluid is the bottom.
                break;
            }
        }
        return depth >= minDepth ? top : null;
    }
}
