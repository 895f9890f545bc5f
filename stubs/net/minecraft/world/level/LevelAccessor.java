// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (SRG names kept): a level that can be read and written.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;

/** Reads and writes a level. */
public interface LevelAccessor extends LevelReader {
    /** setBlock with update flags. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** removeBlock */
    boolean m_7471_(BlockPos pos, boolean movedByPiston);

    /** getServer */
    MinecraftServer m_7654_();

    /** isClientSide */
    boolean m_5776_();
}
