// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster: the base of hostile mobs.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {

    /** Builds a monster. */
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
