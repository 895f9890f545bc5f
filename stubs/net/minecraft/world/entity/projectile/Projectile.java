// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (SRG names kept): keeps its owner and is launched by setting its motion.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {

    /**
     * Held as a reference; the game saves a UUID and resolves it.
     */
    @Nullable private Entity owner;

    /** Builds a projectile. */
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** getOwner: the entity that fired it, or null. */
    @Nullable public Entity m_19749_() { return owner; }

    /** setOwner. */
    public void m_5602_(@Nullable Entity owner) { this.owner = owner; }

    /** shoot: motion along the direction at the velocity; the random spread of {@code inaccuracy} is left out. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        m_20256_(dir.m_82490_(velocity));
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(dir.f_82479_, dir.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(dir.f_82480_, h)));
    }
}
