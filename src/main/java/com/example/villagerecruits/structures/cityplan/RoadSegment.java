package com.example.villagerecruits.structures.cityplan;

import net.minecraft.core.BlockPos;

/** One straight road of a {@link CityPlan}, from {@link #a} to {@link #b} along one axis. */
public class RoadSegment {
    /** Start and end of the road. */
    public final BlockPos a, b;
    /** True for the arms of the founding cross, false for side streets. */
    public final boolean primary;
    /** Laid in the world (every block placed). */
    public boolean built;
    /** The road task finished laying it, whether or not every block could be placed. */
    public boolean laidComplete;
    /** Index of the segment this one branches from, or -1 for a root. */
    public int parentIndex = -1;

    /** A road from {@code a} to {@code b}. */
    public RoadSegment(BlockPos a, BlockPos b, boolean primary) {
        this.a = a;
        this.b = b;
        this.primary = primary;
    }
}
