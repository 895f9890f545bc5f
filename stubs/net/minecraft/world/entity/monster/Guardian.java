// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Guardian: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends Monster {

    /** Builds a Guardian. */
    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
    }
}
