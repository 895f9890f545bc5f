package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillageEconomySpend;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

/**
 * Produces tank shells from iron and gunpowder, taken from the magazine's
 * chests and the faction's equipment stock; missing gunpowder is bought with
 * coin.
 *
 * <p>Output fills the {@link TankMagazine}. {@link #KEY} is the equipment-stock
 * key of the legacy shell tally.
 */
public final class TankAmmoStock {

    /** Gunpowder is priced at this multiple of ARMORY_MOB_DROP_PRICE. */
    private static final int MOB_DROP_WEIGHT_GUNPOWDER = 2;

    /** Equipment-stock key of the legacy shell tally. */
    public static final String KEY = "vr:tank_shell";

    private TankAmmoStock() {
    }

    /**
     * Make sure {@code powder} units of gunpowder are in stock: gunpowder from
     * the magazine's chests first, then the stock, then whatever is missing is
     * bought with coin. Returns false if the faction can't pay.
     */
    private static boolean buyPowder(ServerLevel level, VillageFaction faction, int powder) {
        // Nothing needed: no chest is touched and no coin is spent.
        if (powder <= 0) return true;
        int fromChest = TankMagazine.takeMaterial(level, faction, Items.f_42403_, powder);
        // Chest gunpowder moves into the stock first, so the count below includes it.
        if (fromChest > 0) VillageEquipmentStock.add(level, faction, "minecraft:gunpowder", fromChest);
        int have = VillageEquipmentStock.get(faction, "minecraft:gunpowder");
        // Need 4 and have 1: 3 are missing, costing 3 × price × 2, or 30 at a price of 5.
        int missing = powder - have;
        if (missing <= 0) return true;
        int cost = missing * VRConfig.COMMON
                .ARMORY_MOB_DROP_PRICE.get() * MOB_DROP_WEIGHT_GUNPOWDER;
        // If paying fails, gunpowder already taken from chests stays in the stock.
        if (!VillageEconomySpend.spend(level, faction, cost)) return false;
        VillageEquipmentStock.add(level, faction, "minecraft:gunpowder", missing);
        return true;
    }

    /** The legacy shell tally kept under {@link #KEY}. */
    public static int legacyCounter(VillageFaction faction) {
        return VillageEquipmentStock.get(faction, KEY);
    }

    /** Executes up to {@code batches} shell batches; returns the number of
     *  shells made. */
    public static int produce(ServerLevel level, VillageFaction faction, int batches) {
        if (level == null || faction == null || batches <= 0) return 0;
        int iron = VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get();
        int powder = VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get();
        int perBatch = VRConfig.COMMON.TANK_AMMO_PER_BATCH.get();
        // Checked before any material is taken.
        if (perBatch <= 0) return 0;
        int made = 0;
        for (int b = 0; b < batches; b++) {
            // iron from the magazine's chests first, then from the stock
            int fromChest = TankMagazine.takeMaterial(level, faction, Items.f_42416_, iron);
            if (fromChest > 0) VillageEquipmentStock.add(level, faction, "iron_ingot", fromChest);
            // Iron is checked before gunpowder is bought, so no coin is spent when iron is short.
            // Chest iron already moved stays in the stock.
            if (!VillageEquipmentStock.canAfford(faction, "iron_ingot", iron)
                    || !buyPowder(level, faction, powder)) break;
            if (!VillageEquipmentStock.spend(level, faction, "iron_ingot", iron)) break;
            // If the gunpowder spend fails, the iron goes back.
            if (!VillageEquipmentStock.spend(level, faction, "minecraft:gunpowder", powder)) {
                VillageEquipmentStock.add(level, faction, "iron_ingot", iron);
                break;
            }
            // If the magazine took nothing, both materials return to the stock and production
            // stops. Coin paid for gunpowder stays spent.
            if (TankMagazine.store(level, faction, perBatch) <= 0) {
                VillageEquipmentStock.add(level, faction, "iron_ingot", iron);
                VillageEquipmentStock.add(level, faction, "minecraft:gunpowder", powder);
                break;
            }
            made += perBatch;
        }
        return made;
    }
}
