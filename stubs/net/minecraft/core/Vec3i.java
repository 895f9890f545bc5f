// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i (SRG names kept): an immutable integer triple and its arithmetic.
package net.minecraft.core;

/** Integer x/y/z with offsets and distances as the game computes them. */
public class Vec3i implements Comparable<Vec3i> {
    /** The origin. */
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);

    protected int x;
    protected int y;
    protected int z;

    /** A vector of the three coordinates. */
    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }
    /** getY */
    public int m_123342_() { return y; }
    /** getZ */
    public int m_123343_() { return z; }
    /** Readable getX, as some callers name it. */
    public int getX() { return x; }
    /** Readable getY. */
    public int getY() { return y; }
    /** Readable getZ. */
    public int getZ() { return z; }

    /** offset(dx, dy, dz) */
    public Vec3i m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    /** distSqr: squared distance between the two points. */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToCenterSqr: squared distance from the centre of this block to a point. */
    public double m_203198_(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** closerThan: strictly within {@code dist} of another point. */
    public boolean m_123314_(Vec3i o, double dist) {
        return m_123331_(o) < dist * dist;
    }

    /** toShortString: "x, y, z". */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.y) return y - o.y;
        if (z != o.z) return z - o.z;
        return x - o.x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
