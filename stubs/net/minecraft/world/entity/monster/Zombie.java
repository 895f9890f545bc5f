// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zombie: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {

    /** Builds a Zombie. */
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}
