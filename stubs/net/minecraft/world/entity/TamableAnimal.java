// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.TamableAnimal (SRG names kept): keeps whether the animal is tame.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {

    private boolean tame;

    /** Builds a tamable animal, wild. */
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame. */
    public boolean m_21824_() { return tame; }
}
