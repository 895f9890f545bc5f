// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob (SRG names kept): keeps the age (negative while a baby).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {

    private int age;

    /** Builds an ageable mob, grown up. */
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getAge. */
    public int m_146764_() { return age; }

    /** setAge: below 0 is a baby, above 0 a breeding cooldown. */
    public void m_146762_(int age) { this.age = age; }

    /** isBaby. */
    @Override
    public boolean m_6162_() { return age < 0; }
}
