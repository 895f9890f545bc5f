// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos (SRG names kept): block coordinates, their offsets, long packing and box iteration.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    /** The origin. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // Long packing as the game does it: 26 bits x, 26 bits z, 12 bits y.
    private static final int PACKED_X_LENGTH = 26;
    private static final int PACKED_Z_LENGTH = 26;
    private static final int PACKED_Y_LENGTH = 12;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    /** A position of the three coordinates. */
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** A position copying a vector. */
    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** containing: the block holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** Readable containing. */
    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    /** containing: the block holding the position. */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** asLong: this position packed. */
    public long m_121878_() {
        return m_121882_(x, y, z);
    }

    /** asLong of coordinates. */
    public static long m_121882_(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        l |= ((long) y & PACKED_Y_MASK);
        l |= ((long) z & PACKED_Z_MASK) << Z_OFFSET;
        return l;
    }

    /** getX of a packed position. */
    public static int m_121983_(long packed) {
        return (int) (packed << 64 - X_OFFSET - PACKED_X_LENGTH >> 64 - PACKED_X_LENGTH);
    }

    /** getY of a packed position. */
    public static int m_122008_(long packed) {
        return (int) (packed << 64 - PACKED_Y_LENGTH >> 64 - PACKED_Y_LENGTH);
    }

    /** getZ of a packed position. */
    public static int m_122015_(long packed) {
        return (int) (packed << 64 - Z_OFFSET - PACKED_Z_LENGTH >> 64 - PACKED_Z_LENGTH);
    }

    /** of: unpacks a position. */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }

    @Override
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** offset by a vector. */
    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    /** above */
    public BlockPos m_7494_() { return m_6630_(1); }
    /** above(n) */
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    /** below */
    public BlockPos m_7495_() { return m_6625_(1); }
    /** below(n) */
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); }
    /** south */
    public BlockPos m_122019_() { return m_122020_(1); }
    /** south(n) */
    public BlockPos m_122020_(int n) { return m_7918_(0, 0, n); }

    /** relative: one step towards a direction. */
    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    /** relative: n steps towards a direction. */
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    /** Readable above, as some callers name it. */
    public BlockPos above() { return m_7494_(); }
    /** Readable above(n). */
    public BlockPos above(int n) { return m_6630_(n); }
    /** Readable below. */
    public BlockPos below() { return m_7495_(); }
    /** Readable below(n). */
    public BlockPos below(int n) { return m_6625_(n); }
    /** Readable relative. */
    public BlockPos relative(Direction d) { return m_121945_(d); }
    /** Readable relative(d, n). */
    public BlockPos relative(Direction d, int n) { return m_5484_(d, n); }

    /** atY: this column at another height. */
    public BlockPos m_175288_(int y) {
        return new BlockPos(x, y, z);
    }

    /** getCenter: the middle of the block. */
    public Vec3 m_252807_() {
        return Vec3.m_82512_(this);
    }

    /** immutable: a fixed copy (this, unless mutable). */
    public BlockPos m_7949_() {
        return this;
    }

    /** betweenClosed: every position of the box spanned by two corners. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /** betweenClosed of bounds, walked as the game does: x fastest, then y, then z. */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
        long total = (long) Math.max(w, 0) * Math.max(h, 0) * Math.max(d, 0);
        // Fresh immutable positions, so collecting them is safe.
        return () -> new Iterator<>() {
            long i = 0;
            @Override public boolean hasNext() { return i < total; }
            @Override public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                int ix = (int) (i % w);
                int iy = (int) (i / w % h);
                int iz = (int) (i / w / h);
                i++;
                // The game hands back one MutableBlockPos moved each step, so a kept position must
                // be copied with immutable(); here each one is new.
                return new BlockPos(x0 + ix, y0 + iy, z0 + iz);
            }
        };
    }

    /** A position whose coordinates can change. */
    public static class MutableBlockPos extends BlockPos {
        /** At the origin. */
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        /** At the coordinates. */
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** At the point, floored. */
        public MutableBlockPos(double x, double y, double z) {
            this(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_5484_(Direction d, int n) {
            return new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int nx, int ny, int nz) {
            x = nx;
            y = ny;
            z = nz;
            return this;
        }

        /** setY */
        public MutableBlockPos m_142448_(int ny) { y = ny; return this; }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
