package com.example.villagerecruits.convoy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Finds allied destinations for convoys: centres of factions the sender is allied with.
 */
public final class ConvoyAllies {

    private ConvoyAllies() {}

    /**
     * The nearest centre belonging to a faction {@code sender} is allied with,
     * within {@code CONVOY_ALLY_RANGE} of {@code from}. Null when there is none.
     *
     * <p>When {@code CONVOY_ALLY_ONLY_AT_WAR} is set, only allies currently at war
     * with someone qualify. The sender's own centres never qualify.
     */
    public static BlockPos nearestAllyCenter(ServerLevel level, VillageFaction sender, BlockPos from) {
        if (level == null || sender == null || from == null) return null;

        double range = VRConfig.COMMON.CONVOY_ALLY_RANGE.get();
        // Distances are compared squared to avoid square roots. A range of 100 is compared as
        // 10000.
        double rangeSq = range * range;
        boolean onlyAtWar = VRConfig.COMMON.CONVOY_ALLY_ONLY_AT_WAR.get();

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            // The sender is skipped by id even if it counts as allied with itself.
            if (other == null || other.id == null || other.id.equals(sender.id)) continue;
            if (!FactionTargeting.allied(sender.id, other.id)) continue;
            if (onlyAtWar && !atWarWithSomeone(other)) continue;

            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(other)) {
                if (c == null) continue;
                double d = c.m_123331_(from);
                if (d > rangeSq) continue;
                // The strict less-than keeps the first centre found on a tie, so ties follow the
                // iteration order of getAllFactions().
                if (d < bestDist) { bestDist = d; best = c; }
            }
        }
        return best;
    }

    /** Whether the faction is currently at war with any other faction. */
    private static boolean atWarWithSomeone(VillageFaction f) {
        // This runs once for each allied faction, so with the war filter on the cost grows with
        // the square of the faction count.
        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other == null || other.id == null || other.id.equals(f.id)) continue;
            if (FactionTargeting.atWar(f.id, other.id)) return true;
        }
        return false;
    }
}
