package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.special.datapack.GearCost;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * What one item costs in the Armory: materials and money, checked and charged
 * together.
 *
 * A price with no materials and no money is free.  A refused price carries the
 * reason the item cannot be bought and is never affordable.
 */
public final class ItemPrice {

    private final Map<String, Integer> materials;   // iteration order = display order
    private final int money;
    /** Non-null when the item is not sold — the reason why. */
    private final String refusal;

    private ItemPrice(Map<String, Integer> materials, int money, String refusal) {
        this.materials = materials == null ? Map.of() : materials;
        // Negative money is clamped to zero.
        this.money = Math.max(0, money);
        this.refusal = refusal;
    }

    public static ItemPrice of(Map<String, Integer> materials, int money) {
        return new ItemPrice(materials, money, null);
    }

    public static ItemPrice refused(String reason) {
        // A null reason still yields a refused price, labelled "unobtainable".
        return new ItemPrice(Map.of(), 0, reason == null ? "unobtainable" : reason);
    }

    public static final ItemPrice FREE = new ItemPrice(Map.of(), 0, null);

    public boolean isRefused() { return refusal != null; }
    public String  refusal()   { return refusal; }

    /**
     * A refused price is never free, even though it carries no materials or money.
     */
    public boolean isFree() { return refusal == null && money == 0 && materials.isEmpty(); }

    public int                money()     { return money; }
    public Map<String, Integer> materials() { return materials; }
    public GearCost           gearCost()  { return GearCost.of(materials); }

    public boolean canAfford(VillageFaction faction) {
        if (refusal != null || faction == null) return false;
        // Money is checked before materials.
        if (money > 0 && VillageEconomySpend.surplus(faction) < money) return false;
        return materials.isEmpty() || gearCost().canAfford(faction);
    }

    /** Charges materials and money.  False, with nothing spent, when the price
     *  is refused or cannot be afforded. */
    public boolean charge(ServerLevel level, VillageFaction faction) {
        if (refusal != null || faction == null) return false;
        // Affordability is checked before anything is spent. Materials are then charged before
        // money.
        if (!canAfford(faction)) return false;
        if (!materials.isEmpty()) gearCost().spend(level, faction);
        if (money > 0) VillageEconomySpend.spend(level, faction, money);
        return true;
    }

    /** Readable form of the price: the refusal reason, "free", or the list of
     *  materials and coin. */
    public String describe() {
        if (refusal != null) return refusal;
        if (isFree())        return "free";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : materials.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(' ').append(pretty(e.getKey()));
        }
        if (money > 0) { if (sb.length() > 0) sb.append(", "); sb.append(money).append(" coin"); }
        return sb.toString();
    }

    private static String pretty(String key) {
        // "minecraft:lapis_lazuli" shows as "lapis lazuli". A family key such as "WOOL" shows as
        // "wool".
        String k = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
        for (ResourceFamily f : ResourceFamily.values()) {
            if (f.name().equals(k)) return k.toLowerCase(Locale.ROOT);
        }
        return k.replace('_', ' ');
    }

    // -----------------------------------------------------------------
    // The accumulator. Kept in fractional UNITS and converted to whole
    // items once, at the end, so partial amounts are not rounded up at
    // every step.
    // -----------------------------------------------------------------

    static final class Builder {
        final Map<String, Double> units = new LinkedHashMap<>();
        double money;

        void add(String key, double amount) {
            if (key == null || amount <= 0) return;
            // Repeated keys are summed. Null keys and non-positive amounts are ignored.
            units.merge(key, amount, Double::sum);
        }

        void addAll(Builder other, double factor) {
            for (Map.Entry<String, Double> e : other.units.entrySet()) {
                add(e.getKey(), e.getValue() * factor);
            }
            // Money is scaled by the same factor as the materials.
            money += other.money * factor;
        }

        /** Collapse materials and money to a single comparable figure: eight
         *  coin weigh one, materials weigh by {@link #weightOf}. */
        double weight() {
            // 16 coin plus 2 iron_ingot weighs 16/8 + 2×4 = 10.
            double w = money / 8.0;
            for (Map.Entry<String, Double> e : units.entrySet()) w += e.getValue() * weightOf(e.getKey());
            return w;
        }

        ItemPrice build(double scale) {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (Map.Entry<String, Double> e : units.entrySet()) {
                // Round up to whole items, with a small tolerance for float error.
                int amount = (int) Math.ceil(e.getValue() * scale - 1e-6);
                if (amount > 0) out.put(e.getKey(), amount);
            }
            int coin = (int) Math.ceil(money * scale - 1e-6);
            return ItemPrice.of(out, coin);
        }

        private static double weightOf(String key) {
            return switch (key) {
                case "minecraft:diamond"                        -> 16;
                case "minecraft:emerald"                        -> 12;
                // These keys must match the counter keys in ArmorySourcing: bare names for ingots,
                // item ids for raw ores and gems.
                case "gold_ingot", "minecraft:raw_gold"         -> 6;
                case "iron_ingot", "minecraft:raw_iron"         -> 4;
                case "leather"                                  -> 3;
                case "copper_ingot", "minecraft:raw_copper",
                     "minecraft:redstone", "minecraft:lapis_lazuli" -> 2;
                // Anything unlisted, including family keys and configured sources, weighs 1.
                default -> 1;   // boards, cloth, stone
            };
        }
    }
}
