// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos (SRG names kept): chunk coordinates, their long packing and block bounds.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk's x and z. */
public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    /** The chunk of the coordinates. */
    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** The chunk holding the block. */
    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** The chunk of a packed long. */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    /** asLong of coordinates: x in the low half, z in the high. */
    public static long m_45589_(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** toLong */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    /** getMinBlockX */
    public int m_45604_() { return f_45578_ << 4; }
    /** getMinBlockZ */
    public int m_45605_() { return f_45579_ << 4; }
    /** getMaxBlockX */
    public int m_45608_() { return (f_45578_ << 4) + 15; }
    /** getMaxBlockZ */
    public int m_45609_() { return (f_45579_ << 4) + 15; }

    /** getMiddleBlockPosition at a height. */
    public BlockPos m_151394_(int y) {
        return new BlockPos(m_45604_() + 7, y, m_45605_() + 7);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
