// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Zoglin: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zoglin extends Monster {

    /** Builds a Zoglin. */
    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }
}
