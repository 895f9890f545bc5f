/*
 * Puts an item stack into a recruit's equipment slot. Hand slots go through the hand setter, while
 * other slots are set on the entity and then mirrored into the recruit's own inventory at the
 * index it reports for that slot.
 */
package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class RecruitEquip {
    private RecruitEquip() {}

    public static void equip(AbstractRecruitEntity recruit, EquipmentSlot slot, ItemStack stack) {
        if (recruit == null || slot == null || stack == null) return;
        if (slot == EquipmentSlot.MAINHAND) {
            recruit.m_21008_(InteractionHand.MAIN_HAND, stack);
            return;
        }
        if (slot == EquipmentSlot.OFFHAND) {
            recruit.m_21008_(InteractionHand.OFF_HAND, stack);
            return;
        }
        recruit.m_8061_(slot, stack);
        // The inventory mirror is best-effort: a null inventory or an out-of-range index skips it,
        // and any throwable is swallowed, so the equipment set above still stands.
        try {
            SimpleContainer inv = recruit.getInventory();
            int index = recruit.getInventorySlotIndex(slot);
            if (inv != null && index >= 0 && index < inv.m_6643_()) inv.m_6836_(index, stack);
        } catch (Throwable ignored) {
        }
    }
}
