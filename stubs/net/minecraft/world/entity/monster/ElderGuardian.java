// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.ElderGuardian: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Guardian {

    /** Builds a ElderGuardian. */
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
    }
}
