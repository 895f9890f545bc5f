package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.FamilyBill;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * What a research level costs and how it is charged.
 *
 * <p><b>Materials</b> are a {@link FamilyBill} spent from {@link VillageMaterialStock}.
 *
 * <p><b>Ingots</b> are an item surcharge for technologies with a base ingot cost, spent
 * from {@link VillageEquipmentStock}.
 *
 * <p>Research points are the time dimension and are accumulated by {@link TechManager}'s tick.
 */
public final class TechCosts {

    /** Equipment-stock key of the ingot surcharge. */
    public static final String INGOT_KEY = "iron_ingot";

    private TechCosts() {}

    /** Growth multiplier for targeting a given 1-indexed level (level 1 -> growth^0 = 1x). */
    private static double growth(int targetLevel) {
        double g = VRConfig.COMMON.TECH_LEVEL_GROWTH.get();
        // A growth value below 1 is treated as 1, so costs never fall with level. Example: growth
        // 1.5 at level 3 gives 1.5^2 = 2.25.
        return Math.pow(Math.max(1.0, g), Math.max(0, targetLevel - 1));
    }

    /**
     * The material bill for researching {@code tech} up to {@code targetLevel}
     * (1-indexed): the tech's base units scaled by the cost multiplier and the level
     * growth. Empty when the tech costs no materials.
     */
    public static FamilyBill materialCost(Technology tech, int targetLevel) {
        FamilyBill bill = new FamilyBill();
        if (tech == null) return bill;
        double mult = VRConfig.COMMON.TECH_COST_MULTIPLIER.get() * growth(targetLevel);
        for (ResourceFamily family : ResourceFamily.values()) {
            // Rounding is per family; a family that rounds to 0 is left out, e.g. 1 base unit at a
            // 0.4 multiplier.
            int units = (int) Math.round(tech.baseUnits(family) * mult);
            if (units > 0) bill.add(family, units);
        }
        return bill;
    }

    /** The iron-ingot surcharge for {@code targetLevel} (0 when the tech adds none). */
    public static int ingotCost(Technology tech, int targetLevel) {
        if (tech == null || tech.baseIngots <= 0) return 0;
        double mult = VRConfig.COMMON.TECH_COST_MULTIPLIER.get() * growth(targetLevel);
        // The floor of 0 guards against a negative multiplier.
        return Math.max(0, (int) Math.round(tech.baseIngots * mult));
    }

    /** Research points needed to finish {@code targetLevel} -- the time dimension. */
    public static int researchPoints(Technology tech, int targetLevel) {
        if (tech == null) return 0;
        double mult = VRConfig.COMMON.TECH_RESEARCH_MULTIPLIER.get() * growth(targetLevel);
        // Never below 1, so even a zero multiplier needs one progress step.
        return Math.max(1, (int) Math.round(tech.baseResearch * mult));
    }

    /** The three costs as one quote. */
    public record Price(FamilyBill materials, int ingots, int research) {
        /**
         * Research points are left out: free means nothing is taken from the stocks.
         */
        public boolean isFree() { return materials.isEmpty() && ingots <= 0; }
    }

    /** The price of the next level of {@code tech} for {@code faction} (current level + 1). */
    public static Price nextLevelPrice(VillageFaction faction, Technology tech) {
        // The price follows the current level, which stays put while a level runs, so charge and
        // refund quote the same level unless the config multipliers change in between.
        int target = TechState.level(faction, tech) + 1;
        return new Price(materialCost(tech, target), ingotCost(tech, target),
                researchPoints(tech, target));
    }

    /** Whether {@code faction} can pay the next level of {@code tech} in full, right now. */
    public static boolean canAfford(VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return false;
        Price price = nextLevelPrice(faction, tech);
        if (!VillageMaterialStock.canAfford(faction, price.materials())) return false;
        return price.ingots() <= 0
                || VillageEquipmentStock.canAfford(faction, INGOT_KEY, price.ingots());
    }

    /**
     * What the stocks lack for the next level of {@code tech}, as one map keyed by
     * family name for materials and by item key for ingots.
     */
    public static Map<String, Integer> shortfall(VillageFaction faction, Technology tech) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (faction == null || tech == null) return out;
        Price price = nextLevelPrice(faction, tech);
        EnumMap<ResourceFamily, Integer> missing = VillageMaterialStock.shortfall(faction, price.materials());
        for (Map.Entry<ResourceFamily, Integer> e : missing.entrySet()) {
            out.put(e.getKey().name(), e.getValue());
        }
        // A negative difference (stock above the price, or no ingot cost) adds no entry.
        int ingotsShort = price.ingots() - VillageEquipmentStock.spendable(faction, INGOT_KEY);
        if (ingotsShort > 0) out.put(INGOT_KEY, ingotsShort);
        return out;
    }

    /**
     * Charge the level-up cost: returns true (and withdraws) when both the materials and
     * the ingots can be covered, false otherwise. All-or-nothing.
     */
    public static boolean charge(ServerLevel level, VillageFaction faction, Technology tech) {
        // Checking both stocks first keeps a shortfall from withdrawing anything.
        if (!canAfford(faction, tech)) return false;
        Price price = nextLevelPrice(faction, tech);
        // Materials go first; a failed ingot spend returns them below, keeping the charge
        // all-or-nothing.
        if (!VillageMaterialStock.spend(level, faction, price.materials())) return false;
        if (price.ingots() > 0
                && !VillageEquipmentStock.spend(level, faction, INGOT_KEY, price.ingots())) {
            // Ingot spend failed: return the materials already taken.
            VillageMaterialStock.refund(level, faction, price.materials());
            return false;
        }
        return true;
    }

    /**
     * Roll back a begun-but-cancelled level: return everything {@link #charge} took --
     * materials into the material stock, the ingot surcharge back to the equipment stock.
     */
    public static void refund(ServerLevel level, VillageFaction faction, Technology tech) {
        if (faction == null || tech == null) return;
        Price price = nextLevelPrice(faction, tech);
        VillageMaterialStock.refund(level, faction, price.materials());
        if (price.ingots() > 0) {
            // Ingots go back through add, mirroring the spend from the equipment stock.
            VillageEquipmentStock.add(level, faction, INGOT_KEY, price.ingots());
        }
    }
}
