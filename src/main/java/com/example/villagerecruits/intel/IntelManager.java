/*
 * Runs the intel cycle on a server level: when intel is enabled, each tick call loads the saved
 * store, decays old KNOWN records, runs detection to raise new suspicions, then sends scout
 * parties. All three passes share IntelData's KNOWLEDGE map and MISSIONS list. Records are changed
 * in place through setState, which stamps lastChange and marks the store dirty.
 */
package com.example.villagerecruits.intel;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.IntelSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Cadence and policy. Runs the three passes in order — expire stale
 * knowledge, detect, dispatch.
 */
public final class IntelManager {

    /** Ticks between intel passes. */
    public static final int INTERVAL_TICKS = 200;

    private IntelManager() {}

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return;
        // Loads persisted knowledge before any pass reads KNOWLEDGE.
        IntelSaveData.get(level);
        expireStaleKnowledge(level);
        IntelDetection.scan(level);
        dispatch(level);
    }

    /**
     * A KNOWN target whose knowledge is older than the expiry window decays
     * to SUSPECTED and becomes scoutable again. A non-positive expiry
     * disables decay.
     */
    private static void expireStaleKnowledge(ServerLevel level) {
        long expiry = VRConfig.COMMON.INTEL_EXPIRY_TICKS.get();
        if (expiry <= 0) return;
        long now = level.m_46467_();
        for (Map<Long, IntelRecord> mine : IntelData.KNOWLEDGE.values()) {
            for (IntelRecord r : mine.values()) {
                if (r.state != IntelState.KNOWN) continue;
                // With expiry 24000, knownSince 1000 and now 25000, the gap is 24000, which is not
                // below expiry, so the record decays.
                if (now - r.knownSince < expiry) continue;
                // setState sets lastChange to now, so a decayed record must wait out the retry
                // cooldown in dispatch before it is scouted again.
                IntelData.setState(level, r, IntelState.SUSPECTED);
            }
        }
    }

    /**
     * Send scouts for suspected-but-unscouted targets, within each
     * observer's mission cap, retry cooldown and scouting range.
     */
    private static void dispatch(ServerLevel level) {
        long now = level.m_46467_();
        long retry = VRConfig.COMMON.INTEL_RETRY_COOLDOWN_TICKS.get();
        int maxPerFaction = VRConfig.COMMON.INTEL_MAX_MISSIONS_PER_FACTION.get();
        boolean playersScout = VRConfig.COMMON.INTEL_PLAYER_FACTIONS_SCOUT.get();
        double maxRange = VRConfig.COMMON.INTEL_SCOUT_MAX_RANGE.get();
        double maxRangeSq = maxRange * maxRange;

        for (var e : IntelData.KNOWLEDGE.entrySet()) {
            String observerId = e.getKey();
            boolean ai = VillageFactionManager.isAiVillageFaction(observerId);
            if (!ai && !playersScout) continue;
            VillageFaction observer = VillageFactionManager.getFaction(observerId);
            if (observer == null) continue;
            // Skips observers already at the cap before any per-record work is done.
            if (IntelData.missionCount(observerId) >= maxPerFaction) continue;

            List<BlockPos> ourCenters = VillageFactionManager.getAllCentersOfFaction(observer);
            if (ourCenters.isEmpty()) continue;

            // Iterates a copy of the values, so the loop never walks the live map while dispatch
            // calls run.
            for (IntelRecord r : new ArrayList<>(e.getValue().values())) {
                if (r.state != IntelState.SUSPECTED) continue;
                if (now - r.lastChange < retry) continue; // refusal cooldown is live
                if (IntelData.missionFor(observerId, r.targetCenterKey) != null) continue;
                // The count only grows inside this loop, so once the cap is reached no later
                // record can pass.
                if (IntelData.missionCount(observerId) >= maxPerFaction) break;

                BlockPos from = nearest(ourCenters, r.targetCenter);
                // Compares squared distances, so no square root is needed; a range of 500 gives a
                // limit of 250000.
                if (from == null || from.m_123331_(r.targetCenter) > maxRangeSq) continue;
                ScoutMission mission = ScoutPartyFactory.dispatch(level, observer, from, r);
                if (mission == null) {
                    // Refused — start the cooldown so we don't retry every
                    // scan, and try again once it lapses.
                    r.lastChange = now;
                    IntelData.markDirty(level);
                    continue;
                }
                // Adding the mission before switching to SCOUTING lets missionFor and missionCount
                // see it on later iterations.
                IntelData.MISSIONS.add(mission);
                IntelData.setState(level, r, IntelState.SCOUTING);
            }
        }
    }

    /**
     * Returns null when the list is empty or holds only nulls; on equal distances the earlier
     * center is kept.
     */
    private static BlockPos nearest(List<BlockPos> from, BlockPos to) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos c : from) {
            if (c == null) continue;
            double d = c.m_123331_(to);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }
}
