package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.util.VRWorldBorder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects holes and plans the fill column-by-column: each column of the hole is
 * filled from just above its own ground surface up to the median surface height
 * of the ring around the sampled window.
 *
 * <p>All surface reads use {@code surfaceYNoTrees} so tree trunks never bias the
 * reading, and the number of planned cells is capped.</p>
 */
public final class HoleScanner {

    /** Neighbourhood is sampled in a (2·RADIUS+1)² window around the seed. */
    private static final int WINDOW_RADIUS = 5;
    /** How far above a column to look for a roof. */
    private static final int COVER_SCAN = 16;
    /** Columns shallower than this aren't worth filling (grass noise). */
    private static final int MIN_DEPTH = 2;
    /** Cap on blocks planned per hole. */
    private static final int MAX_CELLS = 600;

    private HoleScanner() {}

    /** A block to place together with the state to place there. */
    public record FillCell(BlockPos pos, BlockState state) {}

    /**
     * Cheap test for whether a column is part of a hole (sunken below its
     * surroundings) vs normal relief.
     */
    public static boolean isSeed(ServerLevel level, int x, int z) {
        // A seed column in an unloaded chunk is rejected before any surface read.
        if (!level.m_7232_(x >> 4, z >> 4)) return false;
        if (!RoadGround.surfaceIsNatural(level, x, z)) return false;
        int surfY = RoadGround.surfaceYNoTrees(level, x, z);
        if (isCovered(level, x, z, surfY)) return false;             // under a building/roof
        // Count how many of the four orthogonal neighbours stand clearly above
        // this column; at least 3 of 4 marks a sunken pocket.
        int higher = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.m_122429_(), nz = z + d.m_122431_();
            // A neighbour in an unloaded chunk rejects the seed outright instead of counting as
            // not higher.
            if (!level.m_7232_(nx >> 4, nz >> 4)) return false;
            if (RoadGround.surfaceYNoTrees(level, nx, nz) >= surfY + MIN_DEPTH) higher++;
        }
        return higher >= 3;
    }

    /**
     * Plans the fill cells for the hole at {@code seedX,seedZ}, or an empty list
     * if there is no real hole there. Only columns that are deeply-enough sunken
     * and not covered are filled; columns rejected by {@code excludedColumn} are
     * left alone.
     */
    public static List<FillCell> planFill(ServerLevel level, int seedX, int seedZ,
            int maxDepth, Predicate<BlockPos> excludedColumn) {
        // 1. Sample the window's no-tree surfaces.
        int size = WINDOW_RADIUS * 2 + 1;
        // An 11×11 grid with RADIUS 5. Integer.MIN_VALUE marks columns in unloaded chunks and must
        // be tested before any arithmetic on the entry.
        int[][] surf = new int[size][size];
        for (int dx = -WINDOW_RADIUS; dx <= WINDOW_RADIUS; dx++) {
            for (int dz = -WINDOW_RADIUS; dz <= WINDOW_RADIUS; dz++) {
                int x = seedX + dx, z = seedZ + dz;
                surf[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS] = level.m_7232_(x >> 4, z >> 4)
                        ? RoadGround.surfaceYNoTrees(level, x, z) : Integer.MIN_VALUE;
            }
        }

        // 2. The ring around the window is the reference ground. Use the
        //    MEDIAN so the few columns bordering the hole (which are lower here)
        //    don't drag the grade down.
        List<Integer> rim = new ArrayList<>();
        for (int dx = -WINDOW_RADIUS; dx <= WINDOW_RADIUS; dx++) {
            for (int dz = -WINDOW_RADIUS; dz <= WINDOW_RADIUS; dz++) {
                // This keeps only the outer ring: 11·4 − 4 = 40 columns.
                if (Math.abs(dx) != WINDOW_RADIUS && Math.abs(dz) != WINDOW_RADIUS) continue;
                int s = surf[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS];
                if (s != Integer.MIN_VALUE && RoadGround.surfaceIsNatural(level, seedX + dx, seedZ + dz)) {
                    rim.add(s);
                }
            }
        }
        // Fewer than 8 usable rim columns (loaded and natural) give no reliable grade.
        if (rim.size() < 8) return List.of();
        Collections.sort(rim);
        // For an even count this takes the upper median. With 40 entries it is index 20, the 21st
        // lowest height.
        int grade = rim.get(rim.size() / 2);

        // 3. The seed must sit clearly below that grade to be a hole.
        int seedSurf = surf[WINDOW_RADIUS][WINDOW_RADIUS];
        if (grade - seedSurf < MIN_DEPTH) return List.of();

        // 4. Flood-fill the connected hole from the seed through columns that are
        //    below the grade, not excluded, natural, uncovered and fillable. This
        //    confines the fill to one hole within the window.
        boolean[][] inside = new boolean[size][size];
        boolean[][] seen = new boolean[size][size];
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, 0});
        // Columns are marked seen when pushed, so each of the 121 window columns is pushed at most
        // once. A rejected column never spreads to its neighbours.
        seen[WINDOW_RADIUS][WINDOW_RADIUS] = true;
        while (!stack.isEmpty()) {
            int[] c = stack.pop();
            int dx = c[0], dz = c[1];
            int x = seedX + dx, z = seedZ + dz;
            int s = surf[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS];
            // The sentinel is tested before the subtraction, because grade − Integer.MIN_VALUE
            // would overflow.
            if (s == Integer.MIN_VALUE || grade - s < MIN_DEPTH) continue;
            // Exclusion is tested at grade height, the top cell any fill in this column would
            // reach.
            if (excludedColumn.test(new BlockPos(x, grade, z))) continue;
            if (!RoadGround.surfaceIsNatural(level, x, z)) continue;
            if (isCovered(level, x, z, s)) continue;
            // This must use the same openTop and bottom rule as step 5, so the cells checked are
            // exactly the cells planned.
            if (!columnFillable(level, x, z, s, grade, maxDepth)) continue;
            inside[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS] = true;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int ndx = dx + d.m_122429_(), ndz = dz + d.m_122431_();
                if (Math.abs(ndx) > WINDOW_RADIUS || Math.abs(ndz) > WINDOW_RADIUS) continue;
                if (seen[ndx + WINDOW_RADIUS][ndz + WINDOW_RADIUS]) continue;
                seen[ndx + WINDOW_RADIUS][ndz + WINDOW_RADIUS] = true;
                stack.push(new int[]{ndx, ndz});
            }
        }

        // 5. Fill every flood-reached column from just above its surface up to
        //    the grade.
        List<FillCell> cells = new ArrayList<>();
        for (int dx = -WINDOW_RADIUS; dx <= WINDOW_RADIUS; dx++) {
            for (int dz = -WINDOW_RADIUS; dz <= WINDOW_RADIUS; dz++) {
                if (!inside[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS]) continue;
                int x = seedX + dx, z = seedZ + dz;
                int s = surf[dx + WINDOW_RADIUS][dz + WINDOW_RADIUS];
                // If the column is deeper than maxDepth, only the top two blocks
                // are placed and the space below is left open.
                boolean openTop = grade - s > maxDepth;
                int bottom = openTop ? grade - 1 : s + 1;
                int y0min = bottom;
                // Biome-matched fill: sand in desert/beach, red sand in badlands,
                // else dirt.
                Block fill = fillBlockFor(level, new BlockPos(x, grade, z));
                for (int y = y0min; y <= grade; y++) {
                    Block blk = fill;
                    // Over an open column the bottom block uses the sandstone
                    // form so the sand above it cannot fall.
                    if (openTop && y == y0min) {
                        if (fill == Blocks.f_49992_) blk = Blocks.f_50062_;
                        else if (fill == Blocks.f_49993_) blk = Blocks.f_50394_;
                    }
                    cells.add(new FillCell(new BlockPos(x, y, z), blk.m_49966_()));
                    // The cap is applied before sorting, in dx-then-dz order, so a truncated plan
                    // drops the columns with the highest dx and may stop partway through a column.
                    if (cells.size() >= MAX_CELLS) break;
                }
                if (cells.size() >= MAX_CELLS) break;
            }
            if (cells.size() >= MAX_CELLS) break;
        }

        // Fill bottom-up (lowest y first, nearest the seed in XZ) so each block
        // already has ground beneath it.
        cells.sort((a, b) -> {
            // stillFillable tests isCovered from the cell itself upward. Placing lower y first
            // keeps an already placed upper fill block from counting as a roof over a lower cell.
            int cy = Integer.compare(a.pos().m_123342_(), b.pos().m_123342_());
            if (cy != 0) return cy;
            long da = sqDistXZ(a.pos(), seedX, seedZ);
            long db = sqDistXZ(b.pos(), seedX, seedZ);
            return Long.compare(da, db);
        });
        return cells;
    }

    /**
     * Whether every cell the column would receive is free of fluid and is air,
     * replaceable or part of a tree, and, for a solid fill, the surface block
     * holds no fluid either.
     */
    private static boolean columnFillable(ServerLevel level, int x, int z, int s, int grade, int maxDepth) {
        // A column deeper than maxDepth only checks its top two cells (grade − 1 and grade),
        // matching what planFill places there.
        boolean openTop = grade - s > maxDepth;
        int bottom = openTop ? grade - 1 : s + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = bottom; y <= grade; y++) {
            p.m_142448_(y);
            BlockState st = level.m_8055_(p);
            if (!st.m_60819_().m_76178_()) return false;          // waterlogged/flowing
            if (!st.m_60795_() && !st.m_247087_()
                    && !RoadGround.isTree(st, st.m_60734_())) return false; // a solid block is there
        }
        // An open-top column rests on nothing below, so only a solid fill needs its surface
        // checked.
        if (!openTop) {
            // The surface the fill rests on must not hold fluid.
            p.m_142448_(s);
            if (!level.m_6425_(p).m_76178_()) return false;
        }
        return true;
    }

    /**
     * True if some block with a collision shape, other than leaves or
     * replaceable blocks, stands within {@code COVER_SCAN} blocks above
     * {@code fromY}.
     */
    public static boolean isCovered(ServerLevel level, int x, int z, int fromY) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
        // The scan is clamped to the top buildable y. It starts one above fromY, so the block at
        // fromY is never its own roof.
        int top = Math.min(level.m_151558_() - 1, fromY + COVER_SCAN);
        for (int y = fromY + 1; y <= top; y++) {
            p.m_142448_(y);
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            // Leaves and replaceable blocks are not a roof.
            if (st.m_247087_() || st.m_204336_(BlockTags.f_13035_)) continue;
            // Blocks without a collision shape don't cap the column.
            if (st.m_60812_(level, p).m_83281_()) continue;
            return true;
        }
        return false;
    }

    /**
     * Per-cell re-check for the worker: a cell is still fillable while its chunk
     * is loaded, its column isn't roofed, building is allowed there and it still
     * holds air, a replaceable block or part of a tree.
     */
    public static boolean stillFillable(ServerLevel level, BlockPos pos) {
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        // Passing y − 1 makes the roof scan start at the cell itself and reach 15 blocks above it.
        if (isCovered(level, pos.m_123341_(), pos.m_123343_(), pos.m_123342_() - 1)) return false;
        if (!VRWorldBorder.canBuildAt(level, pos)) return false;
        BlockState st = level.m_8055_(pos);
        return st.m_60795_() || st.m_247087_() || RoadGround.isTree(st, st.m_60734_());
    }

    /**
     * Fill block matched to the local biome: desert/beach → sand, badlands →
     * red sand, everything else dirt.
     */
    public static Block fillBlockFor(ServerLevel level, BlockPos pos) {
        String key = level.m_204166_(pos).m_203543_()
                .map(r -> r.m_135782_().m_135815_()).orElse("");
        // Badlands is tested before the sand names. A biome with no key falls through to dirt.
        if (key.contains("badlands") || key.contains("mesa")) return Blocks.f_49993_; // red sand
        if (key.contains("desert") || key.contains("beach") || key.contains("sand")) return Blocks.f_49992_; // sand
        return Blocks.f_50493_; // dirt
    }

    private static long sqDistXZ(BlockPos p, int x, int z) {
        // Long arithmetic keeps the squared distance from overflowing int.
        long dx = p.m_123341_() - x, dz = p.m_123343_() - z;
        return dx * dx + dz * dz;
    }
}
