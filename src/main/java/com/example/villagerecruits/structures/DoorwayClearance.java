package com.example.villagerecruits.structures;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Clears debris that obstructs a doorway or entrance — a door, a fence gate, or a wall opening of a
 * village structure — so recruits, the player and villagers can move freely between structures.
 *
 * <p>Each pass scans a bounded number of columns ({@link VRConfig}'s {@code DOOR_CLEAR_COLUMNS_PER_PASS})
 * from the boxes of the tower footprint ({@link TowerFootprint}) and the built plots
 * ({@link CityPlanManager}) around every online village center, reading loaded chunks only, and resumes
 * round-robin where the last pass stopped.
 *
 * <p>A door or fence gate is always an opening; any other passable cell qualifies only when it has
 * ground beneath, a lintel above and jambs on both sides. Only road debris is ever removed.
 */
public final class DoorwayClearance {

    private DoorwayClearance() {}

    private static final int TOWER_HALF_FALLBACK = 8;
    private static final int PLOT_MARGIN = 1;     // one block outside the plot envelope
    private static final int SCAN_BELOW = 6;      // scan range below the box base y
    private static final int SCAN_ABOVE = 16;     // scan range above the box base y
    private static final int GAP_HEIGHT = 2;      // height of a walkable passage
    private static final int MAX_OPENING_HEIGHT = 4; // a lintel must appear within this height
    private static final int MAX_OPENING_WIDTH = 4;  // jamb search distance to each side

    private enum Cell { UNKNOWN, OPEN, BUILT }

    /** One box of columns to scan. */
    private static final class Box {
        final int minX, minZ, width, depth, baseY;
        Box(int minX, int minZ, int width, int depth, int baseY) {
            this.minX = minX; this.minZ = minZ; this.width = width; this.depth = depth; this.baseY = baseY;
        }
        int columns() { return width * depth; }
    }

    /** Per-settlement round-robin cursor, so a bounded pass resumes instead of restarting. */
    private static final class Cursor {
        List<Box> boxes = new ArrayList<>();
        int boxIndex;
        int column;
    }

    /**
     * Cursors are keyed per center and are cleared only by reset.
     */
    private static final Map<BlockPos, Cursor> CURSORS = new HashMap<>();

    public static void reset() {
        CURSORS.clear();
    }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.DOOR_CLEAR_ENABLED.get()) return;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            // The main center and every additional center each get their own cursor and their own
            // column budget per tick.
            if (faction.center != null && WorkerBuildDispatcher.isVillageOnline(level, faction.center)) {
                sweep(level, faction.center);
            }
            if (faction.additionalCenters != null) {
                for (BlockPos sc : faction.additionalCenters) {
                    if (sc != null && WorkerBuildDispatcher.isVillageOnline(level, sc)) sweep(level, sc);
                }
            }
        }
    }

    private static void sweep(ServerLevel level, BlockPos center) {
        center = center.m_7949_(); // immutable map key
        Cursor cur = CURSORS.computeIfAbsent(center, c -> new Cursor());
        // Boxes are rebuilt after a full cycle, so plots built since the last cycle are picked up
        // on the next one.
        if (cur.boxes.isEmpty() || cur.boxIndex >= cur.boxes.size()) {
            cur.boxes = buildBoxes(center);
            cur.boxIndex = 0;
            cur.column = 0;
            if (cur.boxes.isEmpty()) return;
        }
        // Columns in unloaded chunks still use up budget, which keeps each pass bounded.
        int budget = VRConfig.COMMON.DOOR_CLEAR_COLUMNS_PER_PASS.get();
        int depth = VRConfig.COMMON.DOOR_CLEAR_DEPTH.get();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        while (budget > 0 && cur.boxIndex < cur.boxes.size()) {
            Box box = cur.boxes.get(cur.boxIndex);
            while (budget > 0 && cur.column < box.columns()) {
                // Columns are walked row by row. With width 17, column 20 is x = minX + 3, z =
                // minZ + 1.
                int x = box.minX + (cur.column % box.width);
                int z = box.minZ + (cur.column / box.width);
                cur.column++;
                budget--;
                if (!level.m_7232_(x >> 4, z >> 4)) continue; // loaded chunks only
                scanColumn(level, box, x, z, depth, probe);
            }
            // A pass may end mid-box. Only a finished box advances the cursor, so the next pass
            // resumes at the same column.
            if (cur.column >= box.columns()) {
                cur.boxIndex++;
                cur.column = 0;
            }
        }
    }

    /** Boxes of the tower and every built plot around {@code center}. */
    private static List<Box> buildBoxes(BlockPos center) {
        List<Box> boxes = new ArrayList<>();
        TowerFootprint.Print print = TowerFootprint.of(center);
        if (print != null) {
            boxes.add(new Box(print.minX(), print.minZ(), print.sizeX(), print.sizeZ(), print.baseY()));
        } else {
            // No tower footprint: fallback box around the center.
            boxes.add(new Box(center.m_123341_() - TOWER_HALF_FALLBACK, center.m_123343_() - TOWER_HALF_FALLBACK,
                    TOWER_HALF_FALLBACK * 2 + 1, TOWER_HALF_FALLBACK * 2 + 1, center.m_123342_()));
        }
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) {
            for (Plot p : plan.plots) {
                if (!p.built || p.anchor == null) continue;
                // Adds one block of margin on each side. A 7-wide plot gives hw = 4 and a 9-wide
                // box; an 8-wide plot gives hw = 5 and an 11-wide box.
                int hw = p.width / 2 + PLOT_MARGIN;
                int hd = p.depth / 2 + PLOT_MARGIN;
                boxes.add(new Box(p.anchor.m_123341_() - hw, p.anchor.m_123343_() - hd, hw * 2 + 1, hd * 2 + 1, p.anchor.m_123342_()));
            }
        }
        return boxes;
    }

    /** Scans one column of a box and clears every doorway-class obstruction in it. */
    private static void scanColumn(ServerLevel level, Box box, int x, int z, int depth, BlockPos.MutableBlockPos probe) {
        LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
        // Scans from 6 below to 16 above the box base, clamped to the world's build height.
        int minY = Math.max(level.m_141937_(), box.baseY - SCAN_BELOW);
        int maxY = Math.min(level.m_151558_() - 1, box.baseY + SCAN_ABOVE);
        BlockPos.MutableBlockPos aux = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            probe.m_122178_(x, y, z);
            BlockState st = chunk.m_8055_(probe);
            Block b = st.m_60734_();
            if (b instanceof DoorBlock) {
                // A door is always an opening; handle it once, from its lower half.
                if (st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) {
                    clearThrough(level, probe.m_7949_(), st.m_61143_(DoorBlock.f_52726_), depth);
                }
            } else if (b instanceof FenceGateBlock) {
                clearThrough(level, probe.m_7949_(), st.m_61143_(FenceGateBlock.f_54117_), depth);
            } else {
                Direction pass = openingPassage(level, aux, x, y, z);
                if (pass != null) {
                    BlockPos gate = new BlockPos(x, y, z);
                    // Clears the gate's own two cells before clearing outward from it.
                    clearGap(level, aux, gate);
                    clearThrough(level, gate, pass, depth);
                }
            }
        }
    }

    /**
     * If (x,y,z) is a doorway gap — open at and above, an obstruction beneath, a built lintel within
     * {@link #MAX_OPENING_HEIGHT}, open along one horizontal axis and with built jambs across it within
     * {@link #MAX_OPENING_WIDTH} — returns the passage direction, otherwise null.
     */
    private static Direction openingPassage(ServerLevel level, BlockPos.MutableBlockPos aux, int x, int y, int z) {
        // Road debris counts as OPEN, so doorways choked with debris are still recognised.
        if (cellAt(level, aux, x, y, z) != Cell.OPEN) return null;
        if (cellAt(level, aux, x, y + 1, z) != Cell.OPEN) return null;
        aux.m_122178_(x, y - 1, z);
        // Uses raw obstruction rather than BUILT, so debris beneath also counts as ground.
        if (!isObstruction(level, level.m_8055_(aux), aux)) return null; // must stand on something
        boolean lintel = false;
        // Looks for the lintel from y+2 to y+4. An unknown cell aborts the test rather than
        // guessing.
        for (int h = GAP_HEIGHT; h <= MAX_OPENING_HEIGHT; h++) {
            Cell c = cellAt(level, aux, x, y + h, z);
            if (c == Cell.UNKNOWN) return null;
            if (c == Cell.BUILT) { lintel = true; break; }
        }
        if (!lintel) return null;
        // A north-south passage needs jambs east and west, and vice versa. Only the axis matters,
        // because clearThrough clears both ways.
        if (passageOpen(level, aux, x, y, z, 0, 1) && hasJambs(level, aux, x, y, z, 1, 0)) return Direction.SOUTH;
        if (passageOpen(level, aux, x, y, z, 1, 0) && hasJambs(level, aux, x, y, z, 0, 1)) return Direction.EAST;
        return null;
    }

    /** Both immediate (±1) cells along the axis are OPEN. */
    private static boolean passageOpen(ServerLevel level, BlockPos.MutableBlockPos aux, int x, int y, int z, int dx, int dz) {
        return cellAt(level, aux, x + dx, y, z + dz) == Cell.OPEN
                && cellAt(level, aux, x - dx, y, z - dz) == Cell.OPEN;
    }

    /** Built jambs on both sides along the axis, within {@link #MAX_OPENING_WIDTH}. */
    private static boolean hasJambs(ServerLevel level, BlockPos.MutableBlockPos aux, int x, int y, int z, int dx, int dz) {
        return jambOnSide(level, aux, x, y, z, dx, dz) && jambOnSide(level, aux, x, y, z, -dx, -dz);
    }

    /**
     * Walks one way looking for a two-high BUILT jamb. An unknown cell, a half-height wall or no jamb
     * within {@link #MAX_OPENING_WIDTH} gives false.
     */
    private static boolean jambOnSide(ServerLevel level, BlockPos.MutableBlockPos aux, int x, int y, int z, int dx, int dz) {
        for (int i = 1; i <= MAX_OPENING_WIDTH; i++) {
            int cx = x + dx * i;
            int cz = z + dz * i;
            Cell lo = cellAt(level, aux, cx, y, cz);
            Cell hi = cellAt(level, aux, cx, y + 1, cz);
            if (lo == Cell.UNKNOWN || hi == Cell.UNKNOWN) return false;
            if (lo == Cell.BUILT && hi == Cell.BUILT) return true;
            if (lo == Cell.BUILT || hi == Cell.BUILT) return false; // half-height wall: not a jamb
        }
        return false;
    }

    /**
     * Classifies one cell: OPEN = no obstruction or road debris; UNKNOWN = outside the build height
     * or in an unloaded chunk; BUILT = any other obstruction.
     */
    private static Cell cellAt(ServerLevel level, BlockPos.MutableBlockPos aux, int x, int y, int z) {
        // The build-height maximum is exclusive, so y equal to it is already out of range.
        if (y < level.m_141937_() || y >= level.m_151558_()) return Cell.UNKNOWN;
        if (!level.m_7232_(x >> 4, z >> 4)) return Cell.UNKNOWN;
        aux.m_122178_(x, y, z);
        BlockState st = level.m_8055_(aux);
        if (!isObstruction(level, st, aux)) return Cell.OPEN;
        // Debris is reported as OPEN so that it never counts as a lintel or jamb.
        return isRoadDebris(st.m_60734_()) ? Cell.OPEN : Cell.BUILT;
    }

    /** Clears debris in the two cells stacked upward from the gate. */
    private static void clearGap(ServerLevel level, BlockPos.MutableBlockPos aux, BlockPos gate) {
        for (int dy = 0; dy < GAP_HEIGHT; dy++) {
            aux.m_122178_(gate.m_123341_(), gate.m_123342_() + dy, gate.m_123343_());
            BlockState st = level.m_8055_(aux);
            if (!isObstruction(level, st, aux)) continue;
            if (!isRoadDebris(st.m_60734_())) return; // built block: stop, never delete it
            // By this point the lower cell of the gap may already have been cleared before a built
            // upper cell stops the loop.
            level.m_7731_(aux, Blocks.f_50016_.m_49966_(), 35);
        }
    }

    /** Clears the passage both ways from the gate along {@code facing}. */
    private static void clearThrough(ServerLevel level, BlockPos door, Direction facing, int depth) {
        clearSide(level, door, facing, depth);
        // Clears the opposite side too, so the passage is opened both ways from the gate.
        clearSide(level, door, facing.m_122424_(), depth);
    }

    /**
     * Clears road debris from the two-high passage at each cell from the door out to {@code depth},
     * stopping at a non-debris obstruction or at the first cell with nothing to clear.
     */
    private static void clearSide(ServerLevel level, BlockPos door, Direction dir, int depth) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int d = 1; d <= depth; d++) {
            boolean cleared = false;
            for (int dy = 0; dy < GAP_HEIGHT; dy++) {
                p.m_122178_(door.m_123341_() + dir.m_122429_() * d, door.m_123342_() + dy, door.m_123343_() + dir.m_122431_() * d);
                BlockState st = level.m_8055_(p);
                if (!isObstruction(level, st, p)) continue;
                if (!isRoadDebris(st.m_60734_())) return;  // a real obstruction: stop this side here
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 35);
                cleared = true;
            }
            // Clearing stops at the first step with nothing to remove, so it only follows an
            // unbroken blocked stretch. If step 1 is clear and step 2 holds debris, step 2 stays.
            if (!cleared) return;
        }
    }

    /** True when the block is not air and has a collision shape. */
    private static boolean isObstruction(ServerLevel level, BlockState st, BlockPos p) {
        // Blocks without a collision shape, such as torches, never count as obstructions and are
        // never removed.
        return !st.m_60795_() && !st.m_60812_(level, p).m_83281_();
    }

    /**
     * True for blocks the clearance may remove: dirt paths, fences, and soft or natural road blocks,
     * unless road-protected.
     */
    private static boolean isRoadDebris(Block b) {
        // Road protection overrides every rule below.
        if (RoadProtectedTag.isProtected(b)) return false;
        if (b == Blocks.f_152481_) return true;
        if (b instanceof FenceBlock) return true;
        return RoadSoftTag.isSoft(b) || RoadNaturalTag.isNatural(b);
    }

}
