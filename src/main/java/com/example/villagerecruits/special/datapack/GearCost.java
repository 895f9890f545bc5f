package com.example.villagerecruits.special.datapack;

import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.SpecialFactionManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * A special-recruit unit's raw gear cost, split into two buckets:
 * <ul>
 *   <li><b>Counters</b> — equipment keys, charged against the village's
 *       {@link VillageEquipmentStock}.</li>
 *   <li><b>Resource families</b> — charged against the {@link VillageMaterialStock}.</li>
 * </ul>
 * Both are scaled per faction by {@link SpecialFactionManager#scaleCost}. A key is a resource family
 * iff {@link ResourceFamily#parse} recognises it.
 */
public final class GearCost {

    /** Recognised equipment counter keys, in display order. */
    private static final List<String> KNOWN_COUNTER_ORDER = List.of(
            "iron_ingot", "gold_ingot", "copper_ingot", "minecraft:diamond",
            "minecraft:coal", "minecraft:redstone", "minecraft:lapis_lazuli",
            "leather", "food_grain", "food_meat");
    /**
     * Set copy for membership tests in unknownCounters. The list keeps the display order.
     */
    private static final Set<String> KNOWN_COUNTERS = Set.copyOf(KNOWN_COUNTER_ORDER);

    public static List<String> knownCounters() {
        // The list comes from List.of, so callers cannot modify it.
        return KNOWN_COUNTER_ORDER;
    }

    /** Counter (equipment) keys with raw required counts. */
    private final Map<String, Integer> counters = new LinkedHashMap<>();
    /** Resource family -> raw required count (before faction scaling). */
    private final EnumMap<ResourceFamily, Integer> families = new EnumMap<>(ResourceFamily.class);

    /** Splits a raw cost map into counters and resource families, skipping non-positive entries. */
    public static GearCost of(Map<String, Integer> raw) {
        GearCost c = new GearCost();
        if (raw == null) return c;
        for (Map.Entry<String, Integer> e : raw.entrySet()) {
            // Null keys, null values and counts of zero or less are dropped. A null map or an
            // all-dropped map yields an empty cost.
            if (e.getKey() != null && e.getValue() != null && e.getValue() > 0) {
                ResourceFamily fam = ResourceFamily.parse(e.getKey());
                if (fam != null) {
                    // Different raw keys that parse to the same family add up rather than
                    // overwrite each other.
                    c.families.merge(fam, e.getValue(), Integer::sum);
                } else {
                    c.counters.merge(e.getKey(), e.getValue(), Integer::sum);
                }
            }
        }
        return c;
    }

    /**
     * Counter keys that are neither a recognised equipment counter nor a resource family, such as
     * typos like "dimond".
     */
    public List<String> unknownCounters() {
        List<String> out = new ArrayList<>();
        for (String k : counters.keySet()) {
            if (!KNOWN_COUNTERS.contains(k)) out.add(k);
        }
        return out;
    }

    public boolean isEmpty() { return counters.isEmpty() && families.isEmpty(); }

    /** Scaled resource-family bill for this faction. */
    private FamilyBill bill(VillageFaction faction) {
        FamilyBill b = new FamilyBill();
        for (Map.Entry<ResourceFamily, Integer> e : families.entrySet()) {
            // Each family is scaled on its own before it enters the bill.
            b.add(e.getKey(), SpecialFactionManager.scaleCost(faction, e.getValue()));
        }
        return b;
    }

    /** True if the village holds every counter item AND can cover the resource-family bill. */
    public boolean canAfford(VillageFaction faction) {
        // Every counter is checked against its scaled amount, and the first one short fails the
        // whole check.
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            if (!VillageEquipmentStock.canAfford(faction, e.getKey(),
                    SpecialFactionManager.scaleCost(faction, e.getValue()))) return false;
        }
        // The material stock is consulted only when the cost has families.
        return families.isEmpty() || VillageMaterialStock.canAfford(faction, bill(faction));
    }

    /** Deducts the full bill. */
    public void spend(ServerLevel level, VillageFaction faction) {
        // This method does no affordability check of its own; it only deducts.
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            VillageEquipmentStock.spend(level, faction, e.getKey(),
                    SpecialFactionManager.scaleCost(faction, e.getValue()));
        }
        if (!families.isEmpty()) VillageMaterialStock.spend(level, faction, bill(faction));
    }

    /**
     * Returns the full bill: counters back to the equipment stock, resource families back through
     * the material stock.
     */
    public void refund(ServerLevel level, VillageFaction faction) {
        // Amounts are recomputed through scaleCost rather than stored from the spend.
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            VillageEquipmentStock.add(level, faction, e.getKey(),
                    SpecialFactionManager.scaleCost(faction, e.getValue()));
        }
        if (!families.isEmpty()) VillageMaterialStock.refund(level, faction, bill(faction));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            sb.append(e.getValue()).append(' ').append(e.getKey()).append(' ');
        }
        for (Map.Entry<ResourceFamily, Integer> e : families.entrySet()) {
            sb.append(e.getValue()).append(' ').append(e.getKey().name().toLowerCase(Locale.ROOT)).append(' ');
        }
        // Counters come first, then families, and the trailing space is trimmed. For example,
        // iron_ingot=3 and leather=2 give "3 iron_ingot 2 leather", and an empty cost gives "".
        return sb.toString().trim();
    }
}
