package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Reads and moves a village's family-material stock.
 *
 * <p>Every purchase check reads the same spendable number here, so the order
 * systems agree on what the village can afford.
 */
public final class VillageMaterialStock {

    private VillageMaterialStock() {}

    /** Units of one family (0 when absent). */
    public static int get(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        // Negative stored counts read as 0.
        return Math.max(0, faction.materials.getOrDefault(family, 0));
    }

    /** The units of a family already reserved by the village's work orders. */
    public static int reserve(VillageFaction faction, ResourceFamily family) {
        if (faction == null || family == null) return 0;
        return MerchantData.reserveFor(faction.id, family.name());
    }

    /** What may actually be spent — the stock less {@link #reserve}. */
    public static int spendable(VillageFaction faction, ResourceFamily family) {
        return Math.max(0, get(faction, family) - reserve(faction, family));
    }

    /**
     * Stock cap per family: the configured base times the faction's number of
     * claim centres (at least 1), raised by the Capacity technology. Never above
     * {@link Integer#MAX_VALUE}.
     */
    public static int capFor(ServerLevel level, VillageFaction faction) {
        int base = VRConfig.COMMON.MAX_MATERIAL_STOCK.get();
        int villages = 1;
        if (level != null && faction != null && faction.id != null) {
            try {
                long now = level.m_46467_();
                // The memo is cleared whenever the game time changes, so each faction's centres
                // are counted at most once per tick.
                if (now != villagesMemoTick) { VILLAGES_MEMO.clear(); villagesMemoTick = now; }
                Integer cached = VILLAGES_MEMO.get(faction.id);
                if (cached == null) {
                    cached = VillageClaimIntegration.countCentersForFaction(level, faction.id);
                    VILLAGES_MEMO.put(faction.id, cached);
                }
                // Zero centres, or any failure while counting, leaves the multiplier at 1.
                if (cached > 0) villages = cached;
            } catch (Throwable ignored) { }
        }
        // The product is taken as a long so a large base times many centres cannot overflow int.
        // For example, base 1000 with 3 centres gives 3000. Two Capacity levels at 0.1 each give a
        // bonus of 0.2, so the cap becomes 3600.
        long cap = (long) base * villages;
        // Each Capacity level raises the cap by the configured bonus fraction.
        int techLevel = TechAccess.effectiveLevel(faction, Technology.CAPACITY);
        if (techLevel > 0) {
            double bonus = VRConfig.COMMON.TECH_CAPACITY_BONUS_PER_LEVEL.get() * techLevel;
            cap = Math.round(cap * (1.0 + bonus));
        }
        return (int) Math.min(Integer.MAX_VALUE, cap);
    }
    /** Centre count per faction id, valid for one game tick. */
    private static final Map<String, Integer> VILLAGES_MEMO = new HashMap<>();
    private static long villagesMemoTick = Long.MIN_VALUE;

    /** Drop the per-tick centre-count memo. */
    public static void resetCapMemo() { VILLAGES_MEMO.clear(); villagesMemoTick = Long.MIN_VALUE; }

    /**
     * Whether every family in the bill is spendable right now. Without a faction,
     * only a bill with no family units is affordable.
     */
    public static boolean canAfford(VillageFaction faction, FamilyBill bill) {
        // A null bill is always affordable.
        if (bill == null) return true;
        if (faction == null) return bill.totalUnits() <= 0;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // Each family is checked against spendable, which is stock less work-order
            // reservations. Ores and free blocks are not checked here.
            if (spendable(faction, e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Which families fall short, and by how much — for the player-facing message. */
    public static EnumMap<ResourceFamily, Integer> shortfall(VillageFaction faction, FamilyBill bill) {
        EnumMap<ResourceFamily, Integer> out = new EnumMap<>(ResourceFamily.class);
        if (bill == null) return out;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // With a null faction, spendable is 0, so every billed unit is reported missing.
            int missing = e.getValue() - spendable(faction, e.getKey());
            if (missing > 0) out.put(e.getKey(), missing);
        }
        return out;
    }

    /**
     * Deduct a bill's families if the village can afford all of them.
     * Returns {@code true} when it was paid; a bill with no family units counts as paid.
     */
    public static boolean spend(ServerLevel level,
                                VillageFaction faction, FamilyBill bill) {
        if (bill == null || bill.totalUnits() <= 0) return true; // nothing to deduct
        // Affordability is checked before any deduction, so a bill is paid in full or not at all.
        if (faction == null || !canAfford(faction, bill)) return false;
        boolean physical = VillagePhysicalStock.enabled();
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            faction.materials.merge(e.getKey(), -e.getValue(), Integer::sum);
            if (physical) settlePhysical(level, faction, e.getKey(), e.getValue());
        }
        markDirty(level);
        return true;
    }

    /**
     * Take up to {@code units} of one family, capped at the stock, and return how
     * much was taken. Ignores reservations.
     */
    public static int take(ServerLevel level, VillageFaction faction,
                           ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return 0;
        // Removal is capped at the clamped stock and ignores reservations.
        int take = Math.min(units, get(faction, family));
        if (take <= 0) return 0;
        faction.materials.merge(family, -take, Integer::sum);
        if (VillagePhysicalStock.enabled()) settlePhysical(level, faction, family, take);
        markDirty(level);
        return take;
    }

    /**
     * Settle a removal physically: consume pending units first, then remove the
     * rest from physical stock. Surplus removed goes back to pending; any shortfall
     * becomes debt.
     */
    private static void settlePhysical(ServerLevel level, VillageFaction faction,
                                       ResourceFamily family, int units) {
        // Units still pending are consumed first, because they were credited without being
        // physically present.
        int fromPending = Math.min(VillagePhysicalStock.pendingGet(faction, family), units);
        if (fromPending > 0) VillagePhysicalStock.pendingAdd(faction, family, -fromPending);
        int left = units - fromPending;
        if (left <= 0) return;
        int removed = level == null ? 0
                : VillagePhysicalStock.removeUnits(level, faction, family, left);
        if (removed >= left) {
            // Keep anything removed beyond what was needed as pending.
            if (removed > left) VillagePhysicalStock.pendingAdd(faction, family, removed - left);
        } else {
            // With no level, all of the remainder becomes debt.
            VillagePhysicalStock.debtAdd(faction, family, left - removed);
        }
    }

    /** Credit a bill's exact ores and family units back to the village. */
    public static void refund(ServerLevel level,
                              VillageFaction faction, FamilyBill bill) {
        // Ores go through VillageEquipmentStock.add, which does nothing for a null faction.
        if (bill != null && !bill.ores.isEmpty()) {
            for (Map.Entry<String, Integer> e : bill.ores.entrySet()) {
                VillageEquipmentStock.add(level, faction, e.getKey(), e.getValue());
            }
        }
        if (faction == null || bill == null) return;
        for (Map.Entry<ResourceFamily, Integer> e : bill.units.entrySet()) {
            // Refunded family units go through add(), so any amount above the cap is lost.
            add(level, faction, e.getKey(), e.getValue());
        }
    }

    /** Credit {@code units} of a family, up to the cap. */
    public static void add(ServerLevel level,
                           VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return;
        // Anything above the cap is dropped.
        int cap = capFor(level, faction);
        int now = faction.materials.getOrDefault(family, 0);
        // If the stock is already above the cap, for example after creditImport, accepted is
        // negative and nothing is credited. For example, with cap 100 and 95 held, crediting 10
        // accepts only 5.
        int accepted = Math.min(cap - Math.max(0, now), units);
        if (accepted <= 0) return;
        faction.materials.put(family, Math.max(0, now) + accepted);
        // Only what the cap accepted becomes pending.
        if (VillagePhysicalStock.enabled()) VillagePhysicalStock.pendingAdd(faction, family, accepted);
        markDirty(level);
    }

    /**
     * Credit imported units without applying the cap; with the physical ledger on
     * they also become pending.
     */
    public static void creditImport(ServerLevel level,
                                    VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return;
        // This can raise the stock above the cap. After that, add() accepts nothing until the
        // stock falls back below the cap.
        faction.materials.merge(family, units, Integer::sum);
        if (VillagePhysicalStock.enabled()) VillagePhysicalStock.pendingAdd(faction, family, units);
        markDirty(level);
    }

    /** Credit units that are already physically present, up to the cap. Adds no pending. */
    public static void addPhysical(ServerLevel level,
                                  VillageFaction faction, ResourceFamily family, int units) {
        if (faction == null || family == null || units <= 0) return;
        int cap = capFor(level, faction);
        int now = Math.max(0, faction.materials.getOrDefault(family, 0));
        // Stock already above the cap is never lowered. For example, with cap 100 and 120 held,
        // crediting 5 leaves 120.
        faction.materials.put(family, Math.max(now, Math.min(cap, now + units)));
        markDirty(level);
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
