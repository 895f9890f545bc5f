// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.sensing.Sensing (SRG names kept): answers line-of-sight from the mob.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {

    private final Mob mob;

    /** Builds the sensing of a mob. */
    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** hasLineOfSight: as the mob sees it. */
    public boolean m_148306_(Entity entity) { return mob.m_142582_(entity); }
}
