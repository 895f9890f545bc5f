// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.EnderMan: the type the callers test for.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster implements net.minecraft.world.entity.NeutralMob {

    /** Builds a EnderMan. */
    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }
}
