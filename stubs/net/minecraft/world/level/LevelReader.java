// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (SRG names kept): a block getter that knows its loaded chunks and heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reads a level. */
public interface LevelReader extends BlockGetter {
    /** hasChunk */
    boolean m_7232_(int chunkX, int chunkZ);

    /** getHeight: the y above the top block of the column that the heightmap counts. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** isLoaded: the block's chunk is loaded. */
    default boolean m_46749_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
