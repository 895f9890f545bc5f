package com.example.villagerecruits.intel;

import com.example.villagerecruits.data.IntelSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Persistent faction knowledge and scout missions.
 *
 * Knowledge is keyed by the *observer's* faction id. Persistence goes
 * through {@link IntelSaveData#get}; the explicit {@link #ensureLoaded}
 * calls resolve that store before the knowledge is touched.
 */
public final class IntelData {

    private IntelData() {}

    /** observerFactionId → (targetCenterKey → record). */
    public static final Map<String, Map<Long, IntelRecord>> KNOWLEDGE = new HashMap<>();
    public static final List<ScoutMission> MISSIONS = new ArrayList<>();

    // ==================== READS ====================

    public static IntelRecord get(String observerFactionId, long targetCenterKey) {
        if (observerFactionId == null) return null;
        Map<Long, IntelRecord> mine = KNOWLEDGE.get(observerFactionId);
        return mine == null ? null : mine.get(targetCenterKey);
    }

    public static IntelState stateOf(String observerFactionId, long targetCenterKey) {
        IntelRecord r = get(observerFactionId, targetCenterKey);
        return r == null ? IntelState.UNKNOWN : r.state;
    }

    /** An observer's whole dossier. */
    public static Map<Long, IntelRecord> allFor(String observerFactionId) {
        // Unknown observers get an immutable empty map; known ones get the stored map itself, so
        // changes made through it change KNOWLEDGE.
        if (observerFactionId == null) return Map.of();
        Map<Long, IntelRecord> mine = KNOWLEDGE.get(observerFactionId);
        return mine == null ? Map.of() : mine;
    }

    // ==================== WRITES ====================

    /**
     * Register a fresh suspicion. A no-op when knowledge already exists —
     * a KNOWN entry is worth more than a new SUSPECTED one, and re-suspect
     * must not demote it.
     */
    public static IntelRecord suspect(ServerLevel level, String observerFactionId,
                                      String targetFactionId, long targetCenterKey, BlockPos targetCenter) {
        // Returns null on missing ids or position, and the existing record when one exists, so
        // callers must not assume a fresh SUSPECTED record.
        if (observerFactionId == null || targetFactionId == null || targetCenter == null) return null;
        ensureLoaded(level);
        Map<Long, IntelRecord> mine = KNOWLEDGE.computeIfAbsent(observerFactionId, k -> new HashMap<>());
        IntelRecord existing = mine.get(targetCenterKey);
        if (existing != null) return existing;
        IntelRecord r = new IntelRecord(targetFactionId, targetCenterKey, targetCenter);
        r.state = IntelState.SUSPECTED;
        // With lastChange at 0, the dispatch check now - 0 >= retry passes as soon as game time
        // reaches the cooldown. For example, retry 1200 at time 5000 sends at once.
        r.lastChange = 0L; // no retry cooldown for the first scout
        mine.put(targetCenterKey, r);
        markDirty(level);
        return r;
    }

    public static void setState(ServerLevel level, IntelRecord r, IntelState state) {
        // Setting the state a record already has writes nothing and leaves lastChange alone, so it
        // never restarts the retry cooldown.
        if (r == null || r.state == state) return;
        ensureLoaded(level);
        r.state = state;
        // Every real transition restarts the cooldown clock, including KNOWN decaying to
        // SUSPECTED.
        r.lastChange = level.m_46467_();
        markDirty(level);
    }

    /**
     * Purge every entry that mentions a faction — both as observer and as
     * target. Missions are left untouched.
     */
    public static void forgetFaction(ServerLevel level, String factionId) {
        if (factionId == null) return;
        ensureLoaded(level);
        boolean changed = KNOWLEDGE.remove(factionId) != null;
        for (Map<Long, IntelRecord> mine : KNOWLEDGE.values()) {
            changed |= mine.values().removeIf(r -> factionId.equals(r.targetFactionId));
        }
        // Observers left with no entries are dropped, so dispatch does not walk empty dossiers.
        KNOWLEDGE.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (changed) markDirty(level);
    }

    // ==================== MISSIONS ====================

    /** The marching mission covering {@code targetCenterKey} for this observer,
     *  if any — used to avoid stacking scouts. */
    public static ScoutMission missionFor(String observerFactionId, long targetCenterKey) {
        // Only MARCHING missions match; ARRIVED and FAILED ones neither block a new scout nor
        // count toward the cap.
        for (ScoutMission m : MISSIONS) {
            if (m.observerFactionId.equals(observerFactionId)
                    && m.targetCenterKey == targetCenterKey
                    && m.state == ScoutMission.State.MARCHING) return m;
        }
        return null;
    }

    /** Number of marching missions an observer is running — the input to the
     *  per-faction cap. */
    public static int missionCount(String observerFactionId) {
        int n = 0;
        for (ScoutMission m : MISSIONS) {
            if (m.observerFactionId.equals(observerFactionId)
                    && m.state == ScoutMission.State.MARCHING) n++;
        }
        return n;
    }

    // ==================== PERSISTENCE ====================

    public static void ensureLoaded(ServerLevel level) {
        // With a null level this does nothing, as does markDirty below.
        if (level != null) IntelSaveData.get(level);
    }

    public static void markDirty(ServerLevel level) {
        if (level != null) IntelSaveData.get(level).m_77762_();
    }

    public static void reset() {
        KNOWLEDGE.clear();
        MISSIONS.clear();
    }
}
