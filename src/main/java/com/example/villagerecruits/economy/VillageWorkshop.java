package com.example.villagerecruits.economy;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.MaterialEquivalence;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.ProductionYields;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * The forge turning banked materials into stockable metal products.
 *
 * Candidates are read off the recipe book: any recipe result that is a metal
 * product with a counter to bank under. The bill is the Armory's own production
 * price, and every input must be a stockpile counter; bills that would spend
 * money or feed on themselves are refused.
 *
 * Gated by equipment.alloyingEnabled.
 */
public final class VillageWorkshop {

    private VillageWorkshop() {}

    /** Every metal product the forge can turn out, each with a result counter.
     *  Cached on the recipe manager instance. */
    private static synchronized List<Item> candidates(ServerLevel level) {
        // The cache is keyed on the identity of the recipe manager instance. A new instance forces
        // a rebuild, while repeated calls against the same one reuse the list.
        Object source = level.m_7465_();
        if (indexedFrom == source) return candidates;
        List<Item> found = new ArrayList<>();
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            try {
                if (recipe.m_5598_()) continue;
                ItemStack result = recipe.m_8043_(level.m_9598_());
                if (result.m_41619_()) continue;
                Item item = result.m_41720_();
                // An item produced by several recipes is listed once.
                if (!MinableOres.isMetalProduct(item) || found.contains(item)) continue;
                if (ProductionYields.counterKeyFor(item) == null) continue; // no counter to bank under
                found.add(item);
            } catch (Throwable ignored) {
                // a recipe that throws is skipped, never crashes indexing
            }
        }
        // Stored as an unmodifiable copy because the same list is handed to every caller.
        candidates = List.copyOf(found);
        indexedFrom = source;
        return candidates;
    }

    private static List<Item> candidates = List.of();
    private static Object indexedFrom;

    /**
     * Forces the next candidates call to rebuild even if the recipe manager instance is unchanged.
     */
    public static synchronized void clearCache() { candidates = List.of(); indexedFrom = null; }

    /** One pass banking up to {@code perCycle} units in total across the forge products. */
    public static void run(ServerLevel level, VillageFaction faction, int perCycle) {
        // A null level or faction, or a budget of zero or less, does nothing.
        if (level == null || faction == null || perCycle <= 0) return;
        if (!VRConfig.COMMON.ALLOYING_ENABLED.get()) return;
        // least-banked products first
        List<Item> order = new ArrayList<>(candidates(level));
        // Sorts by the current banked count, with a missing counter key sorting last. The sort is
        // stable, so ties keep recipe-book order.
        order.sort(Comparator.comparingInt(m -> {
            String k = ProductionYields.counterKeyFor(m);
            return k == null ? Integer.MAX_VALUE : VillageEquipmentStock.get(faction, k);
        }));
        int budget = perCycle;
        for (Item metal : order) {
            if (budget <= 0) return;
            // makeSome never returns more than the budget it is given, so the budget cannot go
            // below zero.
            budget -= makeSome(level, faction, metal, budget);
        }
    }

    /** Make as much of one product as the stock can bear, up to the budget. */
    private static int makeSome(ServerLevel level, VillageFaction faction,
                                Item metal, int budget) {
        String resultKey = ProductionYields.counterKeyFor(metal);
        if (resultKey == null) return 0;
        // Quoted for one unit; this is the bill the affordability check works from.
        ItemPrice price = ArmoryPricing.productionPrice(level, metal, resultKey, 1);
        Map<String, Integer> bill = usableBill(level, metal, resultKey, price);
        if (bill == null) return 0;

        // Clamped to at least 1 so the ceiling division below never divides by zero.
        int coalPer = Math.max(1, VRConfig.COMMON.SMELTS_PER_COAL.get());
        int units = affordableUnits(level, faction, bill, budget, coalPer);
        if (units <= 0) return 0;

        // Re-quote at the batch size; fall back to the scaled unit bill when
        // that quote is refused, costs money or has no materials.
        ItemPrice batch = ArmoryPricing.productionPrice(level, metal, resultKey, units);
        // The batch quote may differ from units times the unit bill. It is only checked here for
        // refusal, money and emptiness, and any shortfall it causes is caught by the transactional
        // spend below.
        Map<String, Integer> due = batch != null && !batch.isRefused() && batch.money() <= 0
                && !batch.materials().isEmpty()
                ? batch.materials() : scaleBill(bill, units);

        // spend transactionally: any shortfall refunds what was already taken
        Map<String, Integer> charged = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> line : due.entrySet()) {
            // Lines are paid one at a time; when one cannot be paid, every line already taken is
            // given back and nothing is made, so a failed batch leaves stock as it was.
            if (!VillageEquipmentStock.spend(level, faction, line.getKey(), line.getValue())) {
                refund(level, faction, charged);
                return 0;
            }
            // Recorded only after a successful spend, so the refund never returns the line that
            // failed.
            charged.put(line.getKey(), line.getValue());
        }
        // Example: with 8 smelts per coal, 7 units cost 1 coal and 9 units cost 2.
        int coalCost = (units + coalPer - 1) / coalPer; // ceiling
        // Coal is taken last; if it is short, the material lines are refunded too.
        if (!VillageEquipmentStock.spend(level, faction, "minecraft:coal", coalCost)) {
            refund(level, faction, charged);
            return 0;
        }
        // The product is credited only once every line and the coal have been paid.
        VillageEquipmentStock.add(level, faction, resultKey, units);
        return units;
    }

    /**
     * The recipe's bill, or null when the forge cannot pay it: a quote that is
     * missing, refused, free, paid in money, has no materials, or is stopped by
     * {@link #deadEndBlocker}.
     */
    private static Map<String, Integer> usableBill(ServerLevel level, Item metal,
                                                   String resultKey, ItemPrice price) {
        // A free quote is refused as well, so the forge never makes a product from nothing.
        if (price == null || price.isRefused() || price.isFree()) return null;
        if (price.money() > 0) return null; // a forge does not spend coin
        Map<String, Integer> bill = price.materials();
        if (bill.isEmpty()) return null;
        // The bill is returned only if it passes the same screen that describe and trace report.
        return deadEndBlocker(level, metal, bill, resultKey) == null ? bill : null;
    }

    /** Units the stock can pay for, capped by the budget. */
    private static int affordableUnits(ServerLevel level, VillageFaction faction,
                                       Map<String, Integer> bill, int budget, int coalPer) {
        int units = budget;
        for (Map.Entry<String, Integer> line : bill.entrySet()) {
            // A line of zero or less is treated as 1 per unit, which also keeps the division
            // defined.
            int per = Math.max(1, line.getValue());
            // metal inputs leave the configured keep in stock
            int have = VillageEquipmentStock.spendable(faction, line.getKey())
                    - keepFloor(level, line.getKey());
            units = Math.min(units, have / per);
            if (units <= 0) return 0;
        }
        int coal = VillageEquipmentStock.spendable(faction, "minecraft:coal");
        // Each coal covers coalPer units, so 2 coal at 8 per coal caps the batch at 16.
        return Math.max(0, Math.min(units, coal * coalPer));
    }

    /** Metal inputs keep the configured floor in stock; other inputs keep none. */
    private static int keepFloor(ServerLevel level, String key) {
        Item item = MaterialEquivalence.itemFor(key);
        if (item != null && MinableOres.isMetalProduct(item)) {
            // A negative configured floor is treated as 0.
            return Math.max(0, VRConfig.COMMON.ALLOY_KEEP_METAL.get());
        }
        return 0;
    }

    private static Map<String, Integer> scaleBill(Map<String, Integer> bill, int units) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : bill.entrySet()) out.put(e.getKey(), e.getValue() * units);
        return out;
    }

    /**
     * Why each forge product is, or is not, being produced.
     */
    public static List<String> describe(ServerLevel level, VillageFaction faction) {
        List<String> out = new ArrayList<>();
        if (level == null || faction == null) return out;
        out.add(configLine());
        if (!VRConfig.COMMON.ALLOYING_ENABLED.get()) {
            out.add("\u00a78alloying is off (equipment.alloyingEnabled)");
            return out;
        }
        // The warning is added, but the product lines still follow and show what would be made.
        if (!VillageProductionManager.hasSiteOfSubtype(faction.id, ProductionSubtype.FORGE)) {
            out.add("\u00a7cthis village has NO FORGE \u2014 nothing below is produced until it builds one");
        }
        // Remembers where product lines begin, so an empty product list can be told apart from the
        // header lines.
        int header = out.size();
        for (Item metal : candidates(level)) {
            String resultKey = ProductionYields.counterKeyFor(metal);
            if (resultKey == null) continue;
            ItemPrice price = ArmoryPricing.productionPrice(level, metal, resultKey, 1);
            if (price == null || price.isRefused() || price.isFree() || price.money() > 0) continue;
            Map<String, Integer> bill = price.materials();
            if (bill.isEmpty()) continue;
            String blocker = deadEndBlocker(level, metal, bill, resultKey);
            if (blocker != null) {
                // A refused product is listed only when the village banks some of its inputs;
                // otherwise it is left out.
                if (hasAny(faction, bill)) out.add("\u00a78" + resultKey + " \u00a77\u2190 \u00a78refused: " + blocker);
                continue;
            }
            StringBuilder line = new StringBuilder("\u00a7f" + resultKey + " \u00a77\u2190 ");
            boolean first = true;
            for (Map.Entry<String, Integer> e : bill.entrySet()) {
                int have = VillageEquipmentStock.spendable(faction, e.getKey());
                if (!first) line.append("\u00a77 + ");
                first = false;
                line.append(e.getValue()).append("x ").append(e.getKey())
                        .append(" \u00a78(have ").append(have);
                int keep = keepFloor(level, e.getKey());
                if (keep > 0) line.append(", keeps ").append(keep);
                line.append(')');
            }
            int coalPer = Math.max(1, VRConfig.COMMON.SMELTS_PER_COAL.get());
            // The per-cycle figure uses the configured cap, at least 1, as the budget.
            int can = affordableUnits(level, faction, bill, Math.max(1, VRConfig.COMMON.ALLOY_PER_CYCLE.get()), coalPer);
            line.append(can > 0 ? " \u00a7a\u2192 makes " + can + " per cycle" : " \u00a7c\u2192 0 (not enough)");
            out.add(line.toString());
        }
        if (out.size() == header) out.add("\u00a78nothing this forge can craft into metal");
        return out;
    }

    /**
     * Why a specific item is or is not produced from stock: its Armory price,
     * then each counter it or its unbanked materials bank under, traced one
     * recipe level deep against live stock.
     */
    public static List<String> trace(ServerLevel level, VillageFaction faction, ItemStack stack) {
        List<String> out = new ArrayList<>();
        // A null or empty stack gives an empty list with no header.
        if (level == null || faction == null || stack == null || stack.m_41619_()) return out;
        Item item = stack.m_41720_();
        String id = ArmoryIds.idOf(stack);
        out.add("\u00a76-- trace: \u00a7f" + id + " \u00a76--");
        out.add(configLine());

        ItemPrice gear = ArmoryPricing.priceOf(level, id);
        if (gear.isRefused()) {
            out.add("\u00a7cthe Armory refuses it: \u00a7f" + gear.refusal());
        } else {
            out.add("\u00a77gear price: \u00a7f" + (gear.isFree() ? "free" : gear.describe())
                    + (gear.canAfford(faction) ? " \u00a7a(affordable)" : " \u00a7c(cannot pay today)"));
        }
        // Insertion order puts the item's own counter first and drops duplicate keys.
        LinkedHashSet<String> follow = new LinkedHashSet<>();
        String own = ProductionYields.counterKeyFor(item); // the item itself first
        if (own != null) follow.add(own);
        if (!gear.isRefused()) {
            for (Map.Entry<String, Integer> e : gear.materials().entrySet()) {
                // Keys named after a resource family are building materials, and inputs already
                // banked need no tracing.
                if (familyOf(e.getKey()) != null) continue;            // building material
                if (VillageEquipmentStock.get(faction, e.getKey()) > 0) continue; // banked
                follow.add(e.getKey());
            }
        }
        if (follow.isEmpty()) {
            out.add("\u00a78nothing here is a stockpile material \u2014 the forge cannot produce it");
            return out;
        }
        for (String key : follow) traceCounter(level, faction, key, out);
        return out;
    }

    private static void traceCounter(ServerLevel level, VillageFaction faction,
                                     String key, List<String> out) {
        ResourceFamily family = familyOf(key);
        if (family != null) {
            out.add("\u00a76\u00b7 \u00a7f" + key + " \u00a77building material, stock \u00a7f"
                    + VillageMaterialStock.get(faction, family)
                    + " \u00a78(lumberjack/quarry, not the forge)");
            return;
        }
        Item item = MaterialEquivalence.itemFor(key);
        out.add("\u00a76\u00b7 \u00a7f" + key + " \u00a77stock \u00a7f"
                + VillageEquipmentStock.get(faction, key)
                + " \u00a77(spendable " + VillageEquipmentStock.spendable(faction, key) + ")");
        if (item == null) {
            // a counter that is not an item has nothing to trace
            out.add("  \u00a78not an item counter (a named one: leather, food_*) \u2014 nothing to trace");
            return;
        }

        // an ore counter whose smelt lands on this key means the ordinary forge line makes it
        String smeltsFrom = null;
        // Iterates a snapshot of the ore counter keys; the first ore whose smelt result is this
        // key is reported.
        for (String other : new ArrayList<>(faction.oreCounts.keySet())) {
            if (key.equals(VillageEconomySystem.smeltResultKey(level, other))) { smeltsFrom = other; break; }
        }
        out.add("  \u00a77mined: \u00a7f" + yn(MinableOres.isMinedDrop(item))
                + " \u00a77| smelted from ore: \u00a7f" + (smeltsFrom != null ? smeltsFrom : "no")
                + " \u00a77| metal: \u00a7f" + yn(MinableOres.isMetalProduct(item)));
        if (smeltsFrom != null) {
            out.add("  \u00a7aproduced by the ordinary forge line, from " + smeltsFrom);
            return;
        }
        if (!candidates(level).contains(item)) {
            out.add("  \u00a7cno recipe on this server produces it as a metal the village can bank");
            out.add("  \u00a78(needs: a recipe with it as the result, an ingot/gem tag, and a counter)");
            return;
        }

        ItemPrice price = ArmoryPricing.productionPrice(level, item, key, 1);
        if (price == null || price.isRefused()) {
            out.add("  \u00a7cthe forge cannot price it: \u00a7f"
                    + (price == null ? "no usable recipe" : price.refusal()));
            return;
        }
        if (price.money() > 0) {
            out.add("  \u00a7cits recipe is paid in coins, which a forge does not spend");
            return;
        }
        out.add("  \u00a77recipe: \u00a7f" + price.describe());
        String blocker = deadEndBlocker(level, item, price.materials(), key);
        if (blocker != null) {
            out.add("  \u00a7cthe forge will not pay that bill: \u00a7f" + blocker);
            return;
        }
        int coalPer = Math.max(1, VRConfig.COMMON.SMELTS_PER_COAL.get());
        int budget = Math.max(1, VRConfig.COMMON.ALLOY_PER_CYCLE.get());
        int units = affordableUnits(level, faction, price.materials(), budget, coalPer);
        // per-line arithmetic against the keep-floor, so the line that takes
        // the batch to zero is named rather than implied
        for (Map.Entry<String, Integer> e : price.materials().entrySet()) {
            int have = VillageEquipmentStock.spendable(faction, e.getKey());
            int keep = keepFloor(level, e.getKey());
            // Same per-line arithmetic as affordableUnits, with a negative result shown as 0
            // units.
            int can = (have - keep) / Math.max(1, e.getValue());
            out.add("    " + (can <= 0 ? "\u00a7c" : "\u00a77") + e.getValue() + "x " + e.getKey()
                    + " \u00a78have " + have + (keep > 0 ? ", keeps " + keep : "")
                    + " \u00a77\u2192 " + Math.max(0, can) + " units"
                    + (can <= 0 ? " \u00a7c<-- BLOCKING" : ""));
        }
        int coal = VillageEquipmentStock.spendable(faction, "minecraft:coal");
        out.add("    " + (coal <= 0 ? "\u00a7c" : "\u00a77") + "coal \u00a78have " + coal
                + " \u00a77\u2192 " + (coal * coalPer) + " units"
                + (coal <= 0 ? " \u00a7c<-- BLOCKING" : ""));
        out.add("  " + (units > 0 ? "\u00a7a" : "\u00a7c") + "makes " + units
                + " per economy cycle \u00a78(cap " + budget + ")");
        boolean forge = com.example.villagerecruits.structures.production.VillageProductionManager
                .hasSiteOfSubtype(faction.id,
                        com.example.villagerecruits.structures.production.ProductionSubtype.FORGE);
        if (!forge) out.add("  \u00a7cbut this faction has NO FORGE, so none of it is produced");
    }

    private static String configLine() {
        return "\u00a78config: alloying=" + VRConfig.COMMON.ALLOYING_ENABLED.get()
                + " fromMetals=" + VRConfig.COMMON.ALLOY_FROM_METALS.get()
                + " perCycle=" + VRConfig.COMMON.ALLOY_PER_CYCLE.get()
                + " keepMetal=" + VRConfig.COMMON.ALLOY_KEEP_METAL.get()
                + " \u00a77(config/village_recruits/economy.toml \u2192 [equipment])";
    }

    private static String yn(boolean b) { return b ? "yes" : "no"; }

    /** The building-material family whose name is this key, or null. */
    private static ResourceFamily familyOf(String key) {
        for (ResourceFamily f : ResourceFamily.values()) {
            // Exact, case-sensitive match on the enum constant name.
            if (f.name().equals(key)) return f;
        }
        return null;
    }

    private static boolean hasAny(VillageFaction faction, Map<String, Integer> bill) {
        for (String k : bill.keySet()) if (VillageEquipmentStock.get(faction, k) > 0) return true;
        return false;
    }

    /**
     * The recipe screen. null = runnable; otherwise the reason that stops it,
     * which {@code describe}/{@code trace} show a player in words.
     */
    private static String deadEndBlocker(ServerLevel level, Item metal,
                                         Map<String, Integer> bill, String resultKey) {
        // The first offending input in bill order decides the reason returned.
        for (String k : bill.keySet()) {
            // A null key, or an input equal to the product's own counter, would make the product
            // consume itself.
            if (k == null || k.equals(resultKey)) return "made of itself";
            // an input the forge already smelts from ore is left to that line
            if (VillageEconomySystem.smeltResultKey(level, k) != null) {
                return k + " is smelted by the forge already";
            }
            // spending refined metal needs alloyFromMetals, and a product the
            // forge already smelts from ore is not made from metal here
            Item input = MaterialEquivalence.itemFor(k);
            if (input == null) return k + " is not a stockpile counter";
            if (MinableOres.isMetalProduct(input)) {
                if (!VRConfig.COMMON.ALLOY_FROM_METALS.get()) {
                    return "would spend " + k + " \u2014 set alloyFromMetals=true in"
                            + " config/village_recruits/economy.toml under [equipment]";
                }
                // Even with alloyFromMetals on, a product that is itself smelted from ore is not
                // made from metal inputs.
                if (MinableOres.isSmeltedProduct(metal)) {
                    return "the forge already smelts this from ore";
                }
            }
        }
        return null;
    }

    /**
     * Gives back exactly the amounts recorded as charged.
     */
    private static void refund(ServerLevel level, VillageFaction faction, Map<String, Integer> paid) {
        for (Map.Entry<String, Integer> e : paid.entrySet()) {
            VillageEquipmentStock.add(level, faction, e.getKey(), e.getValue());
        }
    }
}
