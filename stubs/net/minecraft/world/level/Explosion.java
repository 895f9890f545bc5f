// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (SRG names kept): where an explosion is, how big, and who caused it (nothing is blown up here).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** An explosion. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    /** An explosion in the level, caused by {@code source} (or null), at the point. */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    /** getExploder (Forge): the entity that exploded, or null. */
    public Entity getExploder() {
        return source;
    }

    /** getIndirectSourceEntity: the living entity behind it (the exploder itself when living), or null. */
    public LivingEntity m_253049_() {
        return source instanceof LivingEntity living ? living : null;
    }
}
