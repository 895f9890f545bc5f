package com.example.villagerecruits.economy;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.datapack.GearCost;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class GearSalvage {
    /**
     * tag key written by markBought and read by wasBought. Renaming it means pieces marked earlier
     * no longer count as bought.
     */
    private static final String BOUGHT_TAG = "VR_Bought";

    private GearSalvage() {}

    /** mark a piece as bought. */
    public static void markBought(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41784_().m_128379_(BOUGHT_TAG, true);
    }

    /** is this item a previously-bought piece? */
    public static boolean wasBought(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41783_() != null
                && stack.m_41783_().m_128471_(BOUGHT_TAG);
    }

    /**
     * try to recycle. refunds the item's armory price to the faction and returns
     * the refund as a string, or null if this item wasn't salvage-eligible
     * (missing tag or no armory price).
     */
    public static String recycle(ServerLevel level, VillageFaction faction, ItemStack old) {
        if (level == null || faction == null || old == null || old.m_41619_()) return null;
        // only pieces stamped by markBought are eligible, so gear obtained any other way refunds
        // nothing.
        if (!wasBought(old)) return null;
        ItemPrice price = ArmoryPricing.priceOf(level, ArmoryIds.idOf(old));
        if (price == null || price.isRefused() || price.materials().isEmpty()) return null;
        // copying into a LinkedHashMap keeps the price's material order for GearCost and its
        // string form.
        Map<String, Integer> back = new LinkedHashMap<>(price.materials());
        GearCost cost = GearCost.of(back);
        // if GearCost.of still yields an empty cost, nothing is refunded and null is returned, as
        // for ineligible items.
        if (cost.isEmpty()) return null;
        cost.refund(level, faction);
        return cost.toString();
    }
}
