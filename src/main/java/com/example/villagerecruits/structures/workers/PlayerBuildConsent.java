package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.data.PlayerBuildConsentSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Whether the village builder may build in a player faction's village: off until the faction
 * leader allows it ({@code /vrbuildconsent}), kept in {@link PlayerBuildConsentSaveData}. AI villages
 * always build.
 */
public final class PlayerBuildConsent {

    private PlayerBuildConsent() {}

    /** True for a faction run by players (not an AI village faction). */
    public static boolean isPlayerFaction(String factionId) {
        return factionId != null && !factionId.isEmpty() && !VillageFactionManager.isAiVillageFaction(factionId);
    }

    /** True when the leader allowed building at this village. */
    public static boolean isEnabled(ServerLevel level, BlockPos center) {
        return center != null && PlayerBuildConsentSaveData.get(level).has(VillageFaction.centerKey(center));
    }

    /** Gives or withdraws consent for this village. */
    public static void set(ServerLevel level, BlockPos center, boolean enabled) {
        if (center == null) return;
        PlayerBuildConsentSaveData.get(level).set(VillageFaction.centerKey(center), enabled);
    }
}
