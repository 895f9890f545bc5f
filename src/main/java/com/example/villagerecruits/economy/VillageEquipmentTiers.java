package com.example.villagerecruits.economy;

import com.example.villagerecruits.armory.ArmoryDefaults;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

/**
 * The best equipment tier a village can outfit from its own stock: the highest tier whose
 * configured armour material ({@link ArmoryDefaults#armorMaterial}) the village holds.
 */
public final class VillageEquipmentTiers {

    private VillageEquipmentTiers() {}

    /**
     * The highest tier (1..{@link GearKey#MAX_TIER}) whose armour material is in the
     * village's equipment stock, or 0 when it holds none of them.
     */
    public static int bestTierFor(VillageFaction faction) {
        if (faction == null) return 0;
        for (int tier = GearKey.MAX_TIER; tier >= GearKey.MIN_TIER; tier--) {
            String key = stockKeyFor(ArmoryDefaults.armorMaterial(tier));
            if (key != null && VillageEquipmentStock.get(faction, key) > 0) return tier;
        }
        return 0;
    }

    /** The equipment-stock key an armour material is made from, or null if unknown. */
    private static String stockKeyFor(String material) {
        if (material == null) return null;
        return switch (material) {
            case "leather" -> "leather";
            case "chainmail", "iron" -> "iron_ingot";
            case "gold" -> "gold_ingot";
            case "diamond" -> "minecraft:diamond";
            case "netherite" -> "minecraft:netherite_ingot";
            default -> null;
        };
    }
}
