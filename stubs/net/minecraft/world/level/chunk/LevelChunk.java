// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (SRG names kept): a 16x16 column of a level, read through the level.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded chunk (a view of its level's blocks). */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    /** The chunk of the level at the position. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos p) {
        return level.m_8055_(p);
    }

    /** getBlockEntities: the chunk's block entities by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntitiesIn(pos)) out.put(be.m_58899_(), be);
        return out;
    }
}
