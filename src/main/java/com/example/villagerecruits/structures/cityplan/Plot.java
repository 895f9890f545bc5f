package com.example.villagerecruits.structures.cityplan;

import net.minecraft.core.BlockPos;

/** A building lot of a {@link CityPlan}: where a structure goes and the road it faces. */
public class Plot {
    /** Centre of the lot on the ground. */
    public BlockPos anchor;
    /** The road block the lot's entrance joins. */
    public BlockPos roadConnect;
    /** Lot extent along x and z. */
    public int width, depth;
    /** Build order: lower first. */
    public int priority;
    /** Index of the road segment the lot lies on. */
    public int streetIndex;
    /** The structure built or to be built here, or {@code null} while undecided. */
    public String structureKey;
    /** Production subtype name when the lot holds a production site. */
    public String productionSubtype;
    /** The structure stands. */
    public boolean built;
    /** The lot's path to its road is laid. */
    public boolean roadBuilt;
}
