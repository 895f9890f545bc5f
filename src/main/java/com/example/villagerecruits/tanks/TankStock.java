package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TankSaveData;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;

/**
 * A village's standing tanks and the vehicles under assembly, keyed by village centre.
 */
public final class TankStock {

    private TankStock() {
    }

    /** centre key -> standing tanks. */
    public static final Map<Long, Integer> PARKED = new HashMap<>();

    public static void reset() {
        PARKED.clear();
    }

    public static int at(BlockPos center) {
        if (center == null) {
            return 0;
        }
        return PARKED.getOrDefault(VillageFaction.centerKey(center), 0);
    }

    /** Takes one tank from the centre's stock, if there is one. */
    public static boolean take(ServerLevel level, BlockPos center) {
        if (center == null) {
            return false;
        }
        long key = VillageFaction.centerKey(center);
        int have = PARKED.getOrDefault(key, 0);
        if (have <= 0) {
            return false;
        }
        // The entry is dropped at the last tank, so PARKED never holds a zero count.
        if (have == 1) {
            PARKED.remove(key);
        } else {
            PARKED.put(key, have - 1);
        }
        TankSaveData.markDirty(level);
        return true;
    }

    /**
     * Takes one tank from the preferred centre, or else from whichever of the faction's
     * centres has one. Returns the centre it came from, or {@code null}.
     */
    public static BlockPos takeFrom(ServerLevel level, VillageFaction faction, BlockPos preferred) {
        // Preferred centre first.
        if (preferred != null && take(level, preferred)) {
            return preferred;
        }
        if (faction == null) {
            return null;
        }
        // Centres are tried in the manager's order. A null preferred centre comes straight here.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c == null) {
                continue;
            }
            if (take(level, c)) {
                return c;
            }
        }
        return null;
    }

    /** Returns a surviving tank to its centre. No-op for a centreless record. */
    public static void returnHome(ServerLevel level, BlockPos center) {
        if (center == null) {
            return;
        }
        returnHomeKey(level, VillageFaction.centerKey(center));
    }

    /** Returns a tank to the centre with the given key. */
    public static void returnHomeKey(ServerLevel level, long centerKey) {
        // No TANK_MAX_PER_VILLAGE check is made here. That limit applies only when a build starts.
        PARKED.merge(centerKey, 1, Integer::sum);
        TankSaveData.markDirty(level);
    }

    /** centre key -> service-clock tick at which the current assembly finishes. */
    public static final Map<Long, Long> ASSEMBLING = new ConcurrentHashMap<>();

    /** When the centre's current assembly finishes, or {@code null} if none is running. */
    public static Long assemblyDoneAt(BlockPos center) {
        return center == null ? null : ASSEMBLING.get(VillageFaction.centerKey(center));
    }

    /** Parks every vehicle whose assembly has finished and returns how many there were. */
    public static int completeAssemblies(ServerLevel level) {
        long now = TankFactoryCrew.serviceClock(level);
        // The value is at least 1, so the cap below stays positive even when the config is 0 or
        // negative.
        long full = Math.max(1, VRConfig.COMMON.TANK_ASSEMBLY_TICKS.get());
        int done = 0;
        for (Map.Entry<Long, Long> e : ASSEMBLING.entrySet()) {
            long at = e.getValue();
            // A finish time beyond the slowest possible build is pulled back to one build from now.
            if (at > now + Math.round(full / 0.05)) {
                // 1 / 0.05 is 20. With full = 1200, a finish more than 24000 ticks ahead is reset
                // to now + 1200.
                ASSEMBLING.put(e.getKey(), now + full);
                continue;
            }
            if (now < at) {
                continue;
            }
            // The entry leaves ASSEMBLING as the tank is parked, which frees the centre for its
            // next build.
            ASSEMBLING.remove(e.getKey());
            PARKED.merge(e.getKey(), 1, Integer::sum);
            done++;
        }
        if (done > 0) {
            TankSaveData.markDirty(level);
        }
        return done;
    }

    /**
     * Starts building one tank for the given village centre, paying its iron and gold cost.
     * With no assembly time the tank is parked at once; otherwise it joins {@link #ASSEMBLING}.
     */
    public static boolean build(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || faction == null || center == null) {
            return false;
        }
        if (!VRConfig.COMMON.TANKS_ENABLED.get()) {
            return false;
        }
        // Only parked tanks count toward the cap. The ASSEMBLING check below allows one build per
        // centre at a time.
        if (at(center) >= VRConfig.COMMON.TANK_MAX_PER_VILLAGE.get()) {
            return false;
        }
        if (ASSEMBLING.containsKey(VillageFaction.centerKey(center))) {
            return false;
        }
        if (!TankMagazine.mayProduce(faction)) {
            return false;
        }
        int iron = VRConfig.COMMON.TANK_COST_IRON.get();
        int gold = VRConfig.COMMON.TANK_COST_GOLD.get();
        // Ingots taken from the village's chests are moved into the equipment stock before the
        // cost is checked.
        int chestIron = TankMagazine.takeMaterial(level, faction, Items.f_42416_, iron);
        if (chestIron > 0) {
            VillageEquipmentStock.add(level, faction, "iron_ingot", chestIron);
        }
        int chestGold = TankMagazine.takeMaterial(level, faction, Items.f_42417_, gold);
        if (chestGold > 0) {
            VillageEquipmentStock.add(level, faction, "gold_ingot", chestGold);
        }
        // Ingots moved above stay in the equipment stock even if the build is refused from here
        // on.
        if (!VillageEquipmentStock.canAfford(faction, "iron_ingot", iron)) {
            return false;
        }
        if (!VillageEquipmentStock.canAfford(faction, "gold_ingot", gold)) {
            return false;
        }
        // Both costs were checked before either is spent.
        if (!VillageEquipmentStock.spend(level, faction, "iron_ingot", iron)) {
            return false;
        }
        if (!VillageEquipmentStock.spend(level, faction, "gold_ingot", gold)) {
            // The iron already spent is put back, so a failed gold spend costs no iron.
            VillageEquipmentStock.add(level, faction, "iron_ingot", iron);
            return false;
        }
        long build = VRConfig.COMMON.TANK_ASSEMBLY_TICKS.get();
        if (build <= 0) {
            PARKED.merge(VillageFaction.centerKey(center), 1, Integer::sum);
            TankSaveData.markDirty(level);
            return true;
        }
        // Build time is scaled by the factory crew's efficiency, floored at 0.05.
        double eff = Math.max(0.05, TankFactoryCrew.efficiencyAt(center, TankFactoryCrew.serviceClock(level)));
        // With build = 1200, an efficiency of 0.5 finishes 2400 ticks from now. An efficiency of
        // 0.01 is floored to 0.05 and gives 24000, the same cap completeAssemblies uses.
        ASSEMBLING.put(VillageFaction.centerKey(center),
                TankFactoryCrew.serviceClock(level) + Math.round(build / eff));
        TankSaveData.markDirty(level);
        return true;
    }
}
