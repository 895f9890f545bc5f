// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Drowned: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie {

    /** Builds a Drowned. */
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }
}
