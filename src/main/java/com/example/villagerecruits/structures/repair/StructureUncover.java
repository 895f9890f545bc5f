package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Removes ground blocks that have piled up over built plots. For each built
 * plot the lowest structural block in its box is taken as the floor, and every
 * covered column above that floor has its loose ground blocks peeled away from
 * the top down until something that isn't ground is hit.
 */
public final class StructureUncover {

    /** Reach past the plot footprint on every side. */
    private static final int BOX_MARGIN = 3;
    /** How far above the floor the scan reaches. */
    private static final int SCAN_UP = 12;
    /** How far below the plot anchor the floor search starts. */
    private static final int SCAN_DOWN = 4;

    private StructureUncover() {}

    /** Soil, sand and gravel blocks that may be peeled off a structure. */
    private static final Set<Block> GROUND = Set.of(
            Blocks.f_50493_, Blocks.f_50440_, Blocks.f_50546_, Blocks.f_50599_,
            Blocks.f_50195_,
            Blocks.f_49992_, Blocks.f_49993_,
            Blocks.f_50062_, Blocks.f_50394_,
            Blocks.f_49994_);
    /** Per-centre rotating cursor into the plot list, so repeated sweeps walk the whole town. */
    private static final Map<BlockPos, Integer> CURSOR = new HashMap<>();

    public static void reset() {
        CURSOR.clear();
    }

    /**
     * Uncovers up to {@code maxBlocks} blocks on the next built plot from this
     * centre's cursor.
     *
     * @return the number of blocks removed.
     */
    public static int sweep(ServerLevel level, CityPlan plan, BlockPos center, int maxBlocks) {
        // Null arguments and a non-positive budget are no-ops that remove nothing.
        if (level == null || plan == null || center == null || maxBlocks <= 0) return 0;
        if (plan.plots.isEmpty()) return 0;
        int start = CURSOR.getOrDefault(center, 0);
        for (int i = 0; i < plan.plots.size(); i++) {
            int idx = (start + i) % plan.plots.size();
            Plot p = plan.plots.get(idx);
            // The cursor advances before the plot is checked, so each call moves on by at least
            // one plot. After a full lap with no built plot it lands back on start.
            CURSOR.put(center.m_7949_(), (idx + 1) % plan.plots.size());
            if (p == null || !p.built || p.anchor == null) continue;
            // Only one built plot is handled per call, even if it uses less than the budget.
            return uncover(level, p, maxBlocks);
        }
        return 0;
    }

    private static int uncover(ServerLevel level, Plot p, int maxBlocks) {
        int b = BOX_MARGIN;
        // Example: width 7 with margin 3 spans anchor.x − 6 .. anchor.x + 6, which is 13 columns.
        int minX = p.anchor.m_123341_() - p.width / 2 - b, maxX = p.anchor.m_123341_() + p.width / 2 + b;
        int minZ = p.anchor.m_123343_() - p.depth / 2 - b, maxZ = p.anchor.m_123343_() + p.depth / 2 + b;
        int floor = floorY(level, p.anchor, minX, maxX, minZ, maxZ);
        // No structural block in the box means there is no floor to uncover above.
        if (floor == Integer.MIN_VALUE) return 0;

        // Update neighbours and clients, no drops.
        int flags = 35;
        int removed = 0;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // The budget is shared across columns, and both loops stop once it is spent.
        for (int x = minX; x <= maxX && removed < maxBlocks; x++) {
            for (int z = minZ; z <= maxZ && removed < maxBlocks; z++) {
                // Only columns with a roof within 16 blocks above the floor are peeled.
                if (level.m_7232_(x >> 4, z >> 4) && HoleScanner.isCovered(level, x, z, floor)) {
                    removed += peel(level, cur, x, z, floor, maxBlocks - removed, flags);
                }
            }
        }
        return removed;
    }

    /** Clears ground blocks top-down above the floor, stopping at the first non-ground block. */
    private static int peel(ServerLevel level, BlockPos.MutableBlockPos cur, int x, int z, int floor, int budget,
            int flags) {
        int removed = 0;
        // Peeling runs from floor + 12 down to floor + 1 and never touches the floor block itself.
        // Ground resting on a roof is removed until the roof is reached.
        for (int y = floor + SCAN_UP; y > floor && removed < budget; y--) {
            cur.m_122178_(x, y, z);
            BlockState st = level.m_8055_(cur);
            if (st.m_60795_() || st.m_247087_()) continue;
            if (!GROUND.contains(st.m_60734_())) return removed;
            // An immutable copy is passed because cur is reused.
            level.m_7731_(cur.m_7949_(), Blocks.f_50016_.m_49966_(), flags);
            removed++;
        }
        return removed;
    }

    /**
     * Lowest y across the box of the first solid, non-ground, non-leaf block
     * found scanning each column upward, or {@code Integer.MIN_VALUE} if none.
     */
    private static int floorY(ServerLevel level, BlockPos anchor, int minX, int maxX, int minZ, int maxZ) {
        int best = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int from = anchor.m_123342_() - SCAN_DOWN;
        int to = anchor.m_123342_() + SCAN_UP;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                // Each column contributes only its first structural block from anchor.y − 4 up to
                // anchor.y + 12. The box floor is the lowest of these.
                for (int y = from; y <= to; y++) {
                    cur.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(cur);
                    if (st.m_60795_() || st.m_247087_()) continue;
                    Block blk = st.m_60734_();
                    if (GROUND.contains(blk) || st.m_204336_(BlockTags.f_13035_)
                            || st.m_60812_(level, cur).m_83281_()) continue;
                    if (best == Integer.MIN_VALUE || y < best) best = y;
                    break;
                }
            }
        }
        return best;
    }
}
