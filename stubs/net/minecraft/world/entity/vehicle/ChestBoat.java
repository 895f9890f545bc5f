// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.ChestBoat: the type the callers test for.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ChestBoat extends Boat {

    /** Builds a boat with a chest. */
    public ChestBoat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }
}
