package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.FirearmIronReserve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Reads and moves a village's EQUIPMENT stock by exact item id
 * ({@link VillageFaction#oreCounts}), honouring work-order reservations
 * ({@link MerchantData#reserveFor}) and the firearm reserve.
 *
 * <p>With the physical ledger enabled, each removal is also settled against
 * physical stock, and any part that cannot be removed is recorded as ore debt.
 */
public final class VillageEquipmentStock {

    private VillageEquipmentStock() {}

    /**
     * Total units of {@code materialKey} at this village, including every other
     * key of the same material group.
     */
    public static int get(VillageFaction faction, String materialKey) {
        if (faction == null || materialKey == null) return 0;
        int total = plain(faction, materialKey);
        String group = MaterialEquivalence.groupOf(materialKey);
        if (group == null) return total;
        for (Map.Entry<String, Integer> e : faction.oreCounts.entrySet()) {
            // Other keys are summed only if positive, so a negative counter cannot lower the group
            // total.
            if (e.getKey().equals(materialKey)) continue; // already counted by plain()
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (group.equals(MaterialEquivalence.groupOf(e.getKey()))) total += e.getValue();
        }
        return total;
    }

    /** The units of THIS exact item — the counter alone, with no equivalent forms. */
    public static int plain(VillageFaction faction, String materialKey) {
        if (faction == null || materialKey == null) return 0;
        // Negative counters read as 0.
        return Math.max(0, faction.oreCounts.getOrDefault(materialKey, 0));
    }

    /** Units held back: work-order reservations plus the firearm reserve. */
    public static int reserve(VillageFaction faction, String materialKey) {
        if (faction == null || materialKey == null) return 0;
        // Both reservations are keyed by this exact material key, not by its group.
        return MerchantData.reserveFor(faction.id, materialKey)
                + FirearmIronReserve.amount(faction, materialKey);
    }

    /** Work-order reservations only, without the firearm reserve. */
    private static int reserveIgnoringFirearm(VillageFaction faction, String materialKey) {
        if (faction == null || materialKey == null) return 0;
        return MerchantData.reserveFor(faction.id, materialKey);
    }

    /** What may actually be spent — the stock less every reservation. */
    public static int spendable(VillageFaction faction, String materialKey) {
        return Math.max(0, get(faction, materialKey) - reserve(faction, materialKey));
    }

    /** The stock less work-order reservations, ignoring the firearm reserve. */
    public static int spendableIgnoringFirearmReserve(VillageFaction faction, String materialKey) {
        return Math.max(0, get(faction, materialKey) - reserveIgnoringFirearm(faction, materialKey));
    }

    public static boolean canAfford(VillageFaction faction, String materialKey, int units) {
        // A zero or negative request is always affordable.
        if (units <= 0) return true;
        return spendable(faction, materialKey) >= units;
    }

    /** Whether the stock covers {@code units} while ignoring the firearm reserve. */
    public static boolean canAffordIgnoringFirearmReserve(VillageFaction faction, String materialKey, int units) {
        if (units <= 0) return true;
        return spendableIgnoringFirearmReserve(faction, materialKey) >= units;
    }

    /**
     * Spend, honouring work-order and firearm reservations. Any shortfall of the
     * exact item is covered by other keys of the same material group.
     */
    public static boolean spend(ServerLevel level, VillageFaction faction, String materialKey, int units) {
        return spend(level, faction, materialKey, units, false);
    }

    /** Spend like {@link #spend}, but without holding back the firearm reserve. */
    public static boolean spendIgnoringFirearmReserve(ServerLevel level, VillageFaction faction, String materialKey, int units) {
        return spend(level, faction, materialKey, units, true);
    }

    private static boolean spend(ServerLevel level, VillageFaction faction, String materialKey, int units, boolean firearm) {
        if (units <= 0) return true;
        // The first check is group-wide. The group stock less only materialKey's own reservations
        // must cover the request.
        if (!(firearm ? canAffordIgnoringFirearmReserve(faction, materialKey, units)
                : canAfford(faction, materialKey, units))) return false;
        // The group-wide check ignores reservations on the other keys. If the exact item falls
        // short, the other keys' free units, after their own reservations, must cover the gap. For
        // example, with plain 3 and units 5, need is 2. Another key holding 4 with 3 reserved has
        // only 1 free, so the spend is refused before anything is taken.
        int need = units - plain(faction, materialKey);
        if (need > 0 && need > freeInGroup(faction, materialKey, firearm)) return false;
        // The exact key is drained first, up to its whole counter.
        int left = units - takeFrom(level, faction, materialKey, units);
        if (left > 0) {
            String group = MaterialEquivalence.groupOf(materialKey);
            if (group != null) {
                // Alias keys are drained in name order. Each key gives at most its free units, so
                // their reservations are left intact.
                for (String key : sortedKeys(faction)) {
                    if (left <= 0) break;
                    if (key.equals(materialKey)) continue;
                    if (!group.equals(MaterialEquivalence.groupOf(key))) continue;
                    left -= takeFrom(level, faction, key, Math.min(left, free(faction, key, firearm)));
                }
            }
        }
        // Save data is marked only after every counter change.
        markDirty(level);
        return true;
    }

    /** Units of exactly {@code key} left over after its own reservations. */
    private static int free(VillageFaction faction, String key, boolean firearm) {
        // The firearm flag decides whether the firearm reserve counts as held.
        int held = firearm ? reserveIgnoringFirearm(faction, key) : reserve(faction, key);
        return Math.max(0, plain(faction, key) - held);
    }

    /** Free units across the other keys of {@code materialKey}'s material group. */
    private static int freeInGroup(VillageFaction faction, String materialKey, boolean firearm) {
        String group = MaterialEquivalence.groupOf(materialKey);
        if (group == null) return 0;
        int total = 0;
        for (String key : faction.oreCounts.keySet()) {
            if (key.equals(materialKey)) continue;
            if (group.equals(MaterialEquivalence.groupOf(key))) total += free(faction, key, firearm);
        }
        return total;
    }

    private static int takeFrom(ServerLevel level, VillageFaction faction, String key, int units) {
        // Removal is capped at the counter, so a counter never goes below zero here.
        int take = Math.min(units, plain(faction, key));
        if (take <= 0) return 0;
        faction.oreCounts.merge(key, -take, Integer::sum);
        // The counter is decremented before the physical settlement, so the ledger reflects the
        // logical removal even when the physical side falls short.
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, key, take);
        return take;
    }

    /** Name order keeps the alias fallback independent of hash-map ordering. */
    private static List<String> sortedKeys(VillageFaction faction) {
        List<String> keys = new ArrayList<>(faction.oreCounts.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Take up to {@code units} of exactly {@code materialKey}, capped at the stock,
     * and return how much was taken. Uses the plain counter only and ignores
     * reservations.
     */
    public static int take(ServerLevel level, VillageFaction faction, String materialKey, int units) {
        if (faction == null || materialKey == null || units <= 0) return 0;
        // Unlike spend(), this ignores reservations and the material group.
        int take = Math.min(units, plain(faction, materialKey));
        if (take <= 0) return 0;
        faction.oreCounts.merge(materialKey, -take, Integer::sum);
        if (equipmentPhysicalEnabled()) settlePhysical(level, faction, materialKey, take);
        markDirty(level);
        return take;
    }

    /**
     * Settle a removal physically: consume pending units first, remove the rest
     * from physical stock, and record whatever could not be removed as ore debt.
     */
    private static void settlePhysical(ServerLevel level, VillageFaction faction, String key, int units) {
        // Units still pending are consumed first, because they were credited without being
        // physically present.
        int fromPending = Math.min(VillagePhysicalStock.pendingOreGet(faction, key), units);
        if (fromPending > 0) VillagePhysicalStock.pendingOreAdd(faction, key, -fromPending);
        int left = units - fromPending;
        if (left <= 0) return;
        int removed = level == null ? 0
                : VillagePhysicalStock.removeOreUnits(level, faction, key, left);
        // Anything the physical stock cannot supply becomes ore debt. With no level, all of the
        // remainder becomes debt.
        if (removed < left) VillagePhysicalStock.oreDebtAdd(faction, key, left - removed);
    }

    /** Credit {@code units} exact units (a refund, restock, delivery or salvage). */
    public static void add(ServerLevel level, VillageFaction faction, String materialKey, int units) {
        if (faction == null || materialKey == null || units <= 0) return;
        // Exact ores have no cap, unlike family units.
        faction.oreCounts.merge(materialKey, units, Integer::sum);
        // With the physical ledger on, the credited units become pending.
        if (equipmentPhysicalEnabled()) VillagePhysicalStock.pendingOreAdd(faction, materialKey, units);
        markDirty(level);
    }

    private static boolean equipmentPhysicalEnabled() {
        return VillagePhysicalStock.enabled()
                && VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
