// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.Boat (SRG names kept): a boat keeping its wood variant.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {

    /** The wood a boat is made of. */
    public enum Type { OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, CHERRY, DARK_OAK, MANGROVE, BAMBOO }

    private Type variant = Type.OAK;

    /** Builds a boat (the type's factory). */
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    /** Builds a boat at a point. */
    public Boat(Level level, double x, double y, double z) {
        this(EntityType.f_20552_, level);
        // The game also sets the previous position here.
        m_6034_(x, y, z);
    }

    /** setVariant. */
    public void m_28464_(Type type) { this.variant = type; }

}
