package com.example.villagerecruits.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Fills the ground beneath a placed tower so it doesn't float above a hole.
 *
 * <p>Each occupied column is filled downward from the tower's lowest solid base Y: air,
 * fluid and replaceable cells are filled with a biome-dependent block, until a solid block
 * is reached or a bounded depth is exhausted.
 */
public final class TowerFoundation {

    /** Deepest we'll fill a column below the base Y. */
    private static final int MAX_DEPTH = 24;
    /** Same vertical bound the footprint registry uses. */
    private static final int MAX_SCAN_HEIGHT = 24;

    private TowerFoundation() {}

    /**
     * Fill every occupied column under the tower footprint {@code (origin,size)} from the
     * tower's base Y down to solid ground.
     */
    public static void fill(ServerLevel level, BlockPos origin, Vec3i size) {
        int sizeX = Math.max(1, size.m_123341_());
        int sizeZ = Math.max(1, size.m_123343_());
        // Same height cap and clamping as TowerFootprint.record, so both scan the same cells.
        int sizeY = Math.min(Math.max(1, size.m_123342_()), MAX_SCAN_HEIGHT);
        int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + sizeY - 1);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        // Pass 1 — mark every column holding a block, and find the lowest Y among the
        // columns' lowest blocks whose face is sturdy; all columns are filled from that
        // one common base.
        boolean[] claimed = new boolean[sizeX * sizeZ];
        // MAX_VALUE means no column's lowest block passed the sturdy test.
        int baseY = Integer.MAX_VALUE;
        for (int dz = 0; dz < sizeZ; dz++) {
            for (int dx = 0; dx < sizeX; dx++) {
                int idx = dx + dz * sizeX;                 // x-major — see record()
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = origin.m_123342_(); y <= maxY; y++) {
                    probe.m_122178_(x, y, z);
                    BlockState st = chunk.m_8055_(probe);
                    if (st.m_60795_()) continue;
                    claimed[idx] = true;
                    // Only each column's lowest block is tested. A non-sturdy one still claims the
                    // column but doesn't lower the base.
                    if (st.m_60838_(level, probe) && y < baseY) baseY = y;
                    break;
                }
            }
        }
        // With no sturdy block found, filling starts from the origin Y.
        if (baseY == Integer.MAX_VALUE) baseY = origin.m_123342_();
        int flags = 35; // neighbour + client updates, no drops

        // Pass 2 — fill each claimed column below the common base until solid ground or
        // MAX_DEPTH.
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < sizeZ; dz++) {
            for (int dx = 0; dx < sizeX; dx++) {
                if (!claimed[dx + dz * sizeX]) continue;
                int x = origin.m_123341_() + dx;
                int z = origin.m_123343_() + dz;
                // The fill block is chosen once per column, from the biome at the base Y.
                Block fillBlock = foundationBlockFor(level, wp.m_122178_(x, baseY, z));
                for (int d = 1; d <= MAX_DEPTH; d++) {
                    int y = baseY - d;
                    // The row at or below the floor value is never written.
                    if (y <= level.m_141937_()) break;       // reached the world floor
                    wp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(wp);
                    // The first cell that is non-air, has an empty fluid state and isn't
                    // replaceable stops the column. Air, fluids and replaceables above it are
                    // overwritten.
                    if (!st.m_60795_() && st.m_60819_().m_76178_()
                            && !st.m_247087_()) break;       // solid ground: anchored
                    // At most MAX_DEPTH = 24 blocks are written per column.
                    level.m_7731_(wp, fillBlock.m_49966_(), flags);
                }
            }
        }
    }

    /**
     * Re-fill a recorded tower's footprint: every occupied column in a loaded chunk is filled
     * below the recorded base Y until solid ground, like {@link #fill}. No-ops without a
     * recorded print. Returns true when anything was placed.
     */
    public static boolean heal(ServerLevel level, BlockPos center) {
        TowerFootprint.Print p = TowerFootprint.of(center);
        // of returns null for a null centre, so that case also returns false here.
        if (level == null || p == null) return false;
        int flags = 35;
        BlockPos.MutableBlockPos wp = new BlockPos.MutableBlockPos();
        boolean placed = false;
        for (int dz = 0; dz < p.sizeZ(); dz++) {
            for (int dx = 0; dx < p.sizeX(); dx++) {
                int x = p.minX() + dx, z = p.minZ() + dz;
                // Unoccupied columns and columns in unloaded chunks are skipped, and nothing is
                // placed for them.
                if (!p.occupies(x, z) || !level.m_7232_(x >> 4, z >> 4)) continue;
                Block fillBlock = foundationBlockFor(level, wp.m_122178_(x, p.baseY(), z));
                for (int d = 1; d <= MAX_DEPTH; d++) {
                    int y = p.baseY() - d;
                    if (y <= level.m_141937_()) break;
                    wp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(wp);
                    if (!st.m_60795_() && st.m_60819_().m_76178_()
                            && !st.m_247087_()) break;       // solid anchor
                    level.m_7731_(wp, fillBlock.m_49966_(), flags);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /**
     * The biome-appropriate foundation block — dirt normally, sand in desert/beach/sand
     * biomes and red sand in badlands/mesa biomes.
     */
    public static Block foundationBlockFor(ServerLevel level, BlockPos pos) {
        // A biome with no key gives an empty path, which falls through to the last return.
        String path = level.m_204166_(pos).m_203543_()
                .map(k -> k.m_135782_().m_135815_()).orElse("");
        // The badlands check runs first, so a path that also contains "sand" still gets the
        // badlands block.
        if (path.contains("badlands") || path.contains("mesa")) return Blocks.f_49993_;
        if (path.contains("desert") || path.contains("beach") || path.contains("sand")) return Blocks.f_49992_;
        return Blocks.f_50493_;
    }
}
