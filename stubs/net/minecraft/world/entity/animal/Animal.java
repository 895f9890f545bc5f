// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Animal: an ageable mob that breeds.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {

    /** Builds an animal. */
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
