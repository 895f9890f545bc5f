// Stand-in for Recruits' com.talhanation.recruits.entities.AbstractInventoryEntity: a pathfinder mob with a 15-slot inventory (6 gear slots, 9 pack slots).
package com.talhanation.recruits.entities;

import java.util.function.Predicate;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Recruits' base of entities with an inventory. */
public abstract class AbstractInventoryEntity extends PathfinderMob {
    /** Slots 0-5 mirror the gear (head, chest, legs, feet, off hand, main hand); 6-14 are the pack. */
    private final SimpleContainer inventory = new SimpleContainer(15);

    /** Creates the entity of the given type in the given level. */
    protected AbstractInventoryEntity(EntityType<? extends AbstractInventoryEntity> type, Level level) {
        super(type, level);
    }

    /** The inventory. */
    public SimpleContainer getInventory() {
        return inventory;
    }

    /** The inventory slot mirroring the given gear slot, as Recruits lays them out. */
    public int getInventorySlotIndex(EquipmentSlot slot) {
        switch (slot) {
            case HEAD: return 0;
            case CHEST: return 1;
            case LEGS: return 2;
            case FEET: return 3;
            case OFFHAND: return 4;
            case MAINHAND: return 5;
            default: return -1;
        }
    }

    /**
     * Takes the first pack item matching the filter into the main hand; what the hand held goes
     * back into that pack slot. Nothing changes when no pack item matches.
     */
    public void switchMainHandItem(Predicate<ItemStack> filter) {
        for (int i = 6; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_() || !filter.test(stack)) continue;
            ItemStack held = m_21205_();
            m_21008_(InteractionHand.MAIN_HAND, stack);
            inventory.m_6836_(5, stack);
            inventory.m_6836_(i, held);
            return;
        }
    }
}
