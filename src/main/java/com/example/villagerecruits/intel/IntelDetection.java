package com.example.villagerecruits.intel;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Discovery: how a faction comes to suspect another exists.
 *
 * <p>Detection is a scan of the space around an observer faction's own
 * loaded centers, never a level iteration: hostile recruits of other
 * factions inside the observer's radius and, when contractor detection is
 * enabled, the active contracts of factionless players standing there.
 */
public final class IntelDetection {

    private IntelDetection() {}

    /**
     * Scan every faction's loaded centers for foreign presence and raise
     * suspicions. A suspect's location is deliberately <b>not</b> the enemy
     * unit's position: the suspicion is pinned to the target faction's
     * nearest claim center instead.
     */
    public static void scan(ServerLevel level) {
        // The radius is used both for the box around each center and, indirectly, as the reach of
        // contractor detection.
        double radius = VRConfig.COMMON.INTEL_DETECTION_RADIUS.get();
        for (VillageFaction observer : VillageFactionManager.getAllFactions()) {
            if (observer == null || observer.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(observer)) {
                // Centers that fail the level check are skipped, so this scan never works on
                // ground outside what the level has loaded.
                if (center == null || !level.m_143340_(center)) continue;
                AABB box = new AABB(center).m_82400_(radius);
                // A fresh set for each center, so each target faction is suspected at most once
                // per center per pass, however many of its units are there.
                Set<String> noticed = new HashSet<>();
                scanArmies(level, observer, box, noticed);
                scanContractors(level, observer, box, noticed);
                for (String targetId : noticed) {
                    suspectNearestCenter(level, observer, center, targetId);
                }
            }
        }
    }

    /** Loaded recruits belonging to another faction standing near our ground. */
    private static void scanArmies(ServerLevel level, VillageFaction observer, AABB box, Set<String> noticed) {
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity))) {
            String theirs = FactionTargeting.factionOf(r);
            // Factionless recruits and our own are ignored.
            if (theirs == null || theirs.equals(observer.id)) continue;
            // Allies are dropped before hostility is checked, so an allied unit is ignored even
            // when it carries the VR_Attacker tag.
            if (FactionTargeting.allied(observer.id, theirs)) continue;
            // Only forces that are actually armed against us count: a
            // neutral's traveller through our village is not an incursion.
            boolean hostile = FactionTargeting.atWar(observer.id, theirs)
                    || r.getPersistentData().m_128471_("VR_Attacker");
            if (!hostile) continue;
            if (ScoutMissionManager.isScoutParty(r)) continue; // scout parties are skipped
            // Ids with no live faction are not recorded, since there would be nothing to scout.
            if (VillageFactionManager.getFaction(theirs) == null) continue;
            noticed.add(theirs);
        }
    }

    /** A factionless player's active contract with a faction that is not
     *  ours or allied, held inside our radius, raises that faction's
     *  suspicion. Only when contractor detection is enabled. */
    private static void scanContractors(ServerLevel level, VillageFaction observer, AABB box, Set<String> noticed) {
        if (!VRConfig.COMMON.INTEL_CONTRACTOR_DETECTION.get()) return;
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class, box, e -> !e.m_5833_())) {
            if (!VillageEnlistment.isFactionless(p)) continue;
            for (Contract c : ContractData.active(p.m_20148_())) {
                // Contracts with us, with an ally, with no faction, or with a faction that no
                // longer exists raise nothing.
                if (c.factionId == null || c.factionId.equals(observer.id)) continue;
                if (FactionTargeting.allied(observer.id, c.factionId)) continue;
                if (VillageFactionManager.getFaction(c.factionId) == null) continue;
                noticed.add(c.factionId);
            }
        }
    }

    /**
     * Record a suspicion against the target's nearest not-yet-known claim
     * center to {@code from}, if one is within scouting range.
     */
    private static void suspectNearestCenter(ServerLevel level, VillageFaction observer,
                                             BlockPos from, String targetId) {
        double maxRange = VRConfig.COMMON.INTEL_SCOUT_MAX_RANGE.get();
        // Distances are compared squared. For example, a range of 256 becomes 65536.
        double maxRangeSq = maxRange * maxRange;
        List<BlockPos> theirs = VillageClaimIntegration.getCentersForFaction(level, targetId);
        // A target with no claimed centers raises no suspicion, even though its units were seen.
        if (theirs == null || theirs.isEmpty()) return;

        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos c : theirs) {
            double d = c.m_123331_(from);
            if (d > maxRangeSq) continue;
            // KNOWN centers are passed over so they cannot hide a farther unknown one. SUSPECTED
            // or SCOUTING centers may still win, and suspect is then a no-op.
            if (IntelData.stateOf(observer.id, VillageFaction.centerKey(c)) == IntelState.KNOWN) continue;
            // A strict comparison, so on equal distance the earlier center in the list is kept.
            if (d < bestSq) { bestSq = d; best = c; }
        }
        if (best == null) return;
        IntelData.suspect(level, observer.id, targetId, VillageFaction.centerKey(best), best);
    }
}
