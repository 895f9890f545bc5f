// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (SRG names kept): a dropped stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {

    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    /** Builds an empty item entity (the type's factory). */
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** Builds an item entity holding a stack at a point. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    /** getItem. */
    public ItemStack m_32055_() { return item; }

    /** setDefaultPickUpDelay: 10 ticks before anyone may pick it up. */
    public void m_32060_() { this.pickupDelay = 10; }
}
