/*
 * Shifts recruits between an AI faction's own village centres to answer enemy pressure. tick skips
 * factions that are not AI-run, hold fewer than two centres or have no assessed enemies. For the
 * rest it picks the threatened centre by summed enemy strength, then a donor among the other
 * centres by recruit count. It sizes the move from both garrisons, asks OfflineActionThrottle
 * before calling TroopMovementManager, and reports the move back to it afterwards.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.world.OfflineActionThrottle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Once a minute each AI faction with several villages moves soldiers toward its most threatened
 * village (the one with the most enemy strength within {@code ATTACK_RADIUS}): the village with the
 * largest garrison sends half the difference, always keeping {@code ATTACK_MIN_GARRISON} at home.
 */
public final class VillageAutoTroopMovement {

    private VillageAutoTroopMovement() {}

    public static void tick(ServerLevel level) {
        if (level == null) return;
        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();

        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id == null || !VillageFactionManager.isAiVillageFaction(f.id)) continue;
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(f);
            if (centers.size() < 2) continue;
            FactionAssessment mine = FactionAssessmentManager.get(f.id);
            if (mine == null || mine.enemies.isEmpty()) continue;

            BlockPos threatened = null;
            double worst = 0.0;
            for (BlockPos c : centers) {
                double threat = 0.0;
                for (String enemyId : mine.enemies) {
                    FactionAssessment e = FactionAssessmentManager.get(enemyId);
                    // An enemy with no assessment adds nothing, so a centre's threat is the sum
                    // over the assessed enemies only.
                    if (e != null) threat += e.localStrengthNear(c, radius);
                }
                // The comparison is strict and starts from zero, so a centre with no enemy
                // strength nearby is never chosen, and a tie keeps the earlier centre.
                if (threat > worst) {
                    worst = threat;
                    threatened = c;
                }
            }
            if (threatened == null) continue;

            BlockPos donor = null;
            int donorCount = 0;
            for (BlockPos c : centers) {
                if (c.equals(threatened)) continue;
                int n = VRQueries.countRecruitsAtCenter(level, f.id, c);
                // The same rule applies here: a donor needs at least one recruit, and a tie keeps
                // the earlier centre.
                if (n > donorCount) {
                    donorCount = n;
                    donor = c;
                }
            }
            if (donor == null) continue;
            int there = VRQueries.countRecruitsAtCenter(level, f.id, threatened);
            // For example, a donor with 10, a target with 2 and a minimum of 3 give min(4, 7) = 4.
            // A donor with 4, a target with 0 and the same minimum give min(2, 1) = 1. A target at
            // or above the donor's count gives zero or less and is skipped.
            int amount = Math.min((donorCount - there) / 2, donorCount - minGarrison);
            if (amount <= 0) continue;
            if (!OfflineActionThrottle.mayStart(level, OfflineActionThrottle.Kind.MOVE, donor, threatened)) continue;
            int moved = TroopMovementManager.moveTroops(level, f.id, donor, threatened, amount, minGarrison);
            // The start is noted only when troops actually moved, so a move that shifts nobody is
            // not recorded against this pair.
            if (moved > 0) OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.MOVE, donor, threatened);
        }
    }
}
