package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The same unrest for villages held by player factions: checked every second, one village per
 * call in turn, through {@link VillageRebellionManager#consider}.
 */
public final class PlayerRebellionManager {

    private PlayerRebellionManager() {}

    /** Rotating position in the list of player-held villages. */
    private static int cursor = 0;

    public static void tick(ServerLevel level) {
        if (level == null) return;
        Map<BlockPos, String> centers = VillageClaimIntegration.getAllCentersWithFactions(level);
        if (centers.isEmpty()) return;
        int i = 0;
        int pick = Math.floorMod(cursor++, centers.size());
        for (Map.Entry<BlockPos, String> e : centers.entrySet()) {
            if (i++ != pick) continue;
            if (!VillageFactionManager.isAiVillageFaction(e.getValue())) {
                VillageRebellionManager.consider(level, e.getValue(), e.getKey());
            }
            return;
        }
    }
}
