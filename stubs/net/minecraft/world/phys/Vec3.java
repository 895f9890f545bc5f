// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3 (SRG names kept): an immutable double vector and its arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

/** A point or direction with double coordinates. */
public class Vec3 implements Position {
    /** The zero vector. */
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    /** x */
    public final double f_82479_;
    /** y */
    public final double f_82480_;
    /** z */
    public final double f_82481_;
    /** Readable x, as some callers name it. */
    public final double x;
    /** Readable y. */
    public final double y;
    /** Readable z. */
    public final double z;

    /** A vector of the three coordinates. */
    public Vec3(double x, double y, double z) {
        this.f_82479_ = this.x = x;
        this.f_82480_ = this.y = y;
        this.f_82481_ = this.z = z;
    }

    /** atCenterOf: the middle of a block. */
    public static Vec3 m_82512_(Vec3i v) {
        return new Vec3(v.m_123341_() + 0.5, v.m_123342_() + 0.5, v.m_123343_() + 0.5);
    }

    /** atBottomCenterOf: the middle of a block's floor. */
    public static Vec3 m_82539_(Vec3i v) {
        return new Vec3(v.m_123341_() + 0.5, v.m_123342_(), v.m_123343_() + 0.5);
    }

    /** Readable atBottomCenterOf. */
    public static Vec3 atBottomCenterOf(Vec3i v) {
        return m_82539_(v);
    }

    @Override
    public double m_7096_() { return x; }
    @Override
    public double m_7098_() { return y; }
    @Override
    public double m_7094_() { return z; }

    /** add(vector) */
    public Vec3 m_82549_(Vec3 o) { return m_82520_(o.x, o.y, o.z); }
    /** add(dx, dy, dz) */
    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    /** subtract(vector) */
    public Vec3 m_82546_(Vec3 o) { return m_82520_(-o.x, -o.y, -o.z); }
    /** scale */
    public Vec3 m_82490_(double f) { return new Vec3(x * f, y * f, z * f); }
    /** multiply per axis */
    public Vec3 m_82542_(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    /** length */
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    /** lengthSqr */
    public double m_82556_() { return x * x + y * y + z * z; }

    /** normalize: unit length, or zero for a tiny vector. */
    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(x / len, y / len, z / len);
    }

    /** distanceTo */
    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }
    /** distanceToSqr(vector) */
    public double m_82557_(Vec3 o) { return m_82531_(o.x, o.y, o.z); }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        h = 31 * h + Double.doubleToLongBits(y);
        h = 31 * h + Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
