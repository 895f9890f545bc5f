package com.example.villagerecruits.convoy;

import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.economy.GearSalvage;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.util.RecruitEquip;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Dresses the people on the road: a faction's men wear the kit its armory pins, bandits (no
 * faction) get leather and a plain weapon, and some are handed a firearm when a gun mod offers one.
 */
final class ConvoyOutfit {

    private ConvoyOutfit() {}

    /** Fills the recruit's empty slots: the faction's pinned kit (bought) first, then plain bandit gear. */
    static void dress(VillageFaction faction, AbstractRecruitEntity r) {
        if (r == null) return;
        if (faction != null && r.m_9236_() instanceof ServerLevel level) {
            int tier = VillageEquipmentTiers.bestTierFor(faction);
            for (ArmorySlot slot : ArmorySlot.values()) {
                if (!slot.appliesTo(r) || !r.m_6844_(slot.vanillaSlot()).m_41619_()) continue;
                ItemStack pinned = ArmoryAccess.pinnedItemFor(level, faction, r, slot, tier);
                // Bought at the armory's price; a piece the faction cannot pay for is not handed out.
                if (pinned.m_41619_()
                        || !ArmoryPricing.priceOf(level, ArmoryIds.idOf(pinned)).charge(level, faction)) continue;
                GearSalvage.markBought(pinned);
                RecruitEquip.equip(r, slot.vanillaSlot(), pinned);
            }
        }
        if (r.m_6844_(EquipmentSlot.MAINHAND).m_41619_()) {
            RecruitEquip.equip(r, EquipmentSlot.MAINHAND,
                    new ItemStack(r instanceof IRangedRecruit ? Items.f_42411_ : Items.f_42425_));
        }
        if (faction == null) {
            if (r.m_6844_(EquipmentSlot.HEAD).m_41619_()) RecruitEquip.equip(r, EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            if (r.m_6844_(EquipmentSlot.CHEST).m_41619_()) RecruitEquip.equip(r, EquipmentSlot.CHEST, new ItemStack(Items.f_42408_));
        }
    }

    /**
     * With probability {@code chance}, arms the recruit with a random gun the gun mods offer (and
     * its ammunition, into the inventory). Nothing happens when no gun mod is loaded.
     */
    static void maybeFirearm(AbstractRecruitEntity r, double chance) {
        if (r == null || chance <= 0.0 || r.m_217043_().m_188500_() >= chance) return;
        List<FirearmArsenal.Purchasable> guns = FirearmArsenal.purchasableGuns();
        if (guns.isEmpty()) return;
        FirearmArsenal.Purchasable gun = guns.get(r.m_217043_().m_188503_(guns.size()));
        RecruitEquip.equip(r, EquipmentSlot.MAINHAND, gun.weapon().m_41777_());
        if (!gun.ammo().m_41619_()) {
            try {
                r.getInventory().m_19173_(gun.ammo().m_41777_());
            } catch (Throwable ignored) {
                // No room: the gun still counts.
            }
        }
    }
}
