// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult (SRG names kept): where a ray stopped and what it hit.
package net.minecraft.world.phys;

/** The result of a ray trace. */
public abstract class HitResult {
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    /** getType */
    public abstract Type m_6662_();

    /** What was hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
