package com.example.villagerecruits.armory;

import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Automatic soldier loadout for AI villages.
 *
 * <p>An iron-poor village (less than 4 spendable iron per troop) pins its
 * soldiers one tier below the best; otherwise the cap is AUTO. Soldiers always
 * carry shields when the village has more than 8 spendable wood per troop,
 * else the shield rule is AUTO.
 */
public final class VillageAutoArmory {

    private VillageAutoArmory() {
    }

    /**
     * Keyed by faction id. Entries are cleared only by reset(), not when a faction goes away.
     */
    private static final Map<String, Long> LAST_EVAL = new HashMap<>();
    /** Minimum ticks between two decisions for the same faction. */
    private static final long COOLDOWN_TICKS = 12000L;

    public static void reset() {
        LAST_EVAL.clear();
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;
        long now = level.m_46467_();
        // Iterate over a snapshot of the faction list.
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null || !VillageFactionManager.isAiVillageFaction(faction.id)) continue;
            Long last = LAST_EVAL.get(faction.id);
            if (last != null && now - last < COOLDOWN_TICKS) continue;
            // The stamp is set before decide(), so a faction that decide() skips (best tier 0)
            // still waits a full cooldown.
            LAST_EVAL.put(faction.id, now);
            decide(level, faction);
        }
    }

    public static void decide(ServerLevel level, VillageFaction faction) {
        int bestTier = VillageEquipmentTiers.bestTierFor(faction);
        if (bestTier <= 0) return; // pre-iron armoury: leave the class default standing
        // Working on a copy leaves the stored loadout unchanged until setLoadout. Weapon and
        // enchant choices carry over as they are.
        Loadout soldiers = ArmoryAccess.loadoutFor(faction, TroopClass.SOLDIER).copy();
        int iron = VillageEquipmentStock.spendable(faction, "iron_ingot");
        // The floor of 1 means a village with no recruits still needs 4 iron and more than 8 wood.
        // Example: 10 troops with 35 iron is iron-poor (35 < 40), so with best tier 3 the cap
        // becomes 2.
        int troops = Math.max(1, faction.recruits.size());
        boolean ironPoor = iron < troops * 4;
        soldiers.armorTierCap = ironPoor ? Math.max(0, bestTier - 1) : Loadout.TIER_AUTO;
        int wood = VillageMaterialStock.spendable(faction, ResourceFamily.WOOD);
        // The comparison is strict: 10 troops with exactly 80 wood stay on AUTO.
        soldiers.shield = wood > troops * 8 ? Loadout.ShieldRule.ALWAYS : Loadout.ShieldRule.AUTO;
        ArmoryAccess.setLoadout(level, faction, TroopClass.SOLDIER, soldiers);
    }
}
