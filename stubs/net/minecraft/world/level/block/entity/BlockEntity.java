// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (SRG names kept): data kept at a block position (type, pos, state, level; NBT load/save).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity. */
public class BlockEntity {
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    /** remove */
    protected boolean f_58859_;
    private BlockState blockState;

    /** A block entity of the type at the position. */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState: the level tells it of a new state of its block. */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** load: reads the saved data. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional: writes the data to save. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** setChanged: marks its chunk for saving (the level saves everything here). */
    public void m_6596_() {
    }

    /** isRemoved */
    public boolean m_58901_() {
        return f_58859_;
    }

    /** setRemoved */
    public void m_7651_() {
        this.f_58859_ = true;
    }
}
