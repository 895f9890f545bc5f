/*
 * Collects, for one server level, the block positions a road build will change, kept in separate
 * lists by kind of change, plus stair placements that also carry a facing.
 */
package com.example.villagerecruits.structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Block change lists for road generation. */
public class RoadPlan {
    /**
     * Level the collected positions belong to, fixed at construction.
     */
    public final ServerLevel level;
    /**
     * Each list reference is final, but the lists themselves are mutable ArrayLists that start
     * empty, so callers fill them in place.
     */
    public final List<BlockPos> flattenBlocks = new ArrayList<>();
    public final List<BlockPos> fillBlocks    = new ArrayList<>();
    public final List<BlockPos> clearBlocks   = new ArrayList<>();
    public final List<BlockPos> roadBlocks    = new ArrayList<>();
    public final List<BlockPos> grassBlocks   = new ArrayList<>();
    public final List<BlockPos> treeClearBlocks = new ArrayList<>();
    public final List<BlockPos> sideClearBlocks = new ArrayList<>();
    public final List<BlockPos> plankBlocks   = new ArrayList<>();
    public final List<BlockPos> bridgeClearBlocks      = new ArrayList<>();
    public final List<BlockPos> strayDeckClearBlocks  = new ArrayList<>();
    public final List<BlockPos> fenceDownBlocks = new ArrayList<>();
    public final List<BlockPos> fenceBlocks    = new ArrayList<>();
    public final List<BlockPos> fenceClearBlocks = new ArrayList<>();

    /**
     * A stair needs an orientation as well as a position, so each entry pairs the two.
     */
    public static final class Stair {
        public final BlockPos pos;
        public final Direction facing;
        public Stair(BlockPos pos, Direction facing) { this.pos = pos; this.facing = facing; }
    }
    public final List<Stair> stairBlocks = new ArrayList<>();

    /**
     * Only stores the level; every list begins empty.
     */
    public RoadPlan(ServerLevel level) { this.level = level; }
}
