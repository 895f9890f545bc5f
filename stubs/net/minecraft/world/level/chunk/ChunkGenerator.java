// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (SRG names kept): the superflat generator's column heights.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** The generator of a superflat level: ground up to y 63. */
public class ChunkGenerator {
    /** The top y of generated ground. */
    public static final int GROUND_TOP = 63;

    /** getBaseHeight: the first y above the generated ground. */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Same for every column, unlike the game's generators.
        return GROUND_TOP + 1;
    }
}
