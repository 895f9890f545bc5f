package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Decides when a faction should get automatic research. A faction with a free research slot is tracked as idle
 * from the first time it is seen that way. If its leader is offline, automatic research may start right away. If
 * the leader is online, it waits until the faction has been idle for the configured grace period.
 */
public final class VillageResearchSteward {

    /**
     * Static holder only; all state lives in IDLE_SINCE.
     */
    private VillageResearchSteward() {}

    /** Per faction: when it was first seen with a free research slot (the grace window counts from here). */
    private static final Map<String, Long> IDLE_SINCE = new HashMap<>();

    /** Forgets all idle tracking. */
    public static void reset() {
        IDLE_SINCE.clear();
    }

    // --- scheduling gates ---------------------------------------------------------------------------------------

    /**
     * Whether this faction should get a new automatic research now. Returns {@code false} when auto research is
     * disabled or the faction has no free slot. With the leader offline (or no leader found) it acts immediately.
     * With the leader online it acts only once the faction has been idle for
     * {@code TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS}. Tracking is cleared when the faction has no free slot or a
     * research is started.
     */
    public static boolean shouldAct(ServerLevel level, VillageFaction vf, long gameTime) {
        if (!VRConfig.COMMON.TECH_PLAYER_AUTO_RESEARCH.get()) return false;
        // A faction without an id is never tracked and never acts.
        if (vf == null || vf.id == null) return false;
        int slots = TechManager.researchSlots(vf);
        // Dropping the entry here means the next idle spell starts a fresh grace clock instead of
        // reusing an old start time.
        if (TechState.firstFreeSlot(vf, slots) < 0) { // no free slot: not idle
            IDLE_SINCE.remove(vf.id);
            return false;
        }
        Long since = IDLE_SINCE.get(vf.id);
        if (since == null) { // first idle observation: start the grace clock
            IDLE_SINCE.put(vf.id, gameTime);
            since = gameTime;
        }
        // The clock is still recorded when acting early, so if the leader logs in before research
        // starts, the earlier idle start still counts.
        if (!leaderOnline(level, vf.id)) return true; // leader not online: act right away
        // A negative setting is clamped to 0, so the faction acts on its first idle observation.
        // Example: idle first seen at tick 1000 with grace 600 acts at tick 1600 or later.
        long grace = Math.max(0L, VRConfig.COMMON.TECH_PLAYER_AUTO_RESEARCH_GRACE_TICKS.get().longValue());
        return gameTime - since >= grace;
    }

    /**
     * Call after a research actually starts, so the next free slot waits a full grace period
     * again.
     */
    public static void noteStarted(String factionId) {
        if (factionId != null) IDLE_SINCE.remove(factionId);
    }

    /** Is the faction's leader currently on the server's player list? {@code false} if it can't be determined. */
    public static boolean leaderOnline(ServerLevel level, String factionId) {
        // Any failure reads as "offline", which makes shouldAct act immediately.
        try {
            RecruitsFactionManager mgr = FactionEvents.recruitsFactionManager;
            if (mgr == null) return false;
            RecruitsFaction rf = mgr.getFactionByStringID(factionId);
            if (rf == null) return false;
            UUID leader = rf.getTeamLeaderUUID();
            if (leader == null) return false;
            return level.m_7654_().m_6846_().m_11259_(leader) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // --- picking ------------------------------------------------------------------------------------------------

    /** Takes the pending research request for this faction from {@link ResearchRequests}; {@code null} if none. */
    public static Technology takeRequest(String factionId) {
        ResearchRequests.Request req = ResearchRequests.take(factionId);
        return req == null ? null : req.tech();
    }
}
