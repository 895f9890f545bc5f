// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap: the kinds of column tops a level reports.
package net.minecraft.world.level.levelgen;

/** Heightmaps. */
public class Heightmap {
    /** Which blocks count for a column's top. */
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
