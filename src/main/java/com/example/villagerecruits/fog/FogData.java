package com.example.villagerecruits.fog;

import com.example.villagerecruits.data.FogSaveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-side store of what each player <em>has seen</em> — the memory-of-presence system. A sighting
 * is a memory, not a live track; the store is persisted through {@link FogSaveData}.
 */
public final class FogData {

    private FogData() {}

    /** player -> (centerKey -> sighting). */
    public static final Map<UUID, Map<Long, VillageSighting>> SEEN = new HashMap<>();

    /**
     * Centre keys that already existed when fog was first enabled (grandfathered as "seen").
     * Server-global, not per player.
     */
    public static final Set<Long> GRANDFATHERED = new HashSet<>();

    /** One-shot grandfather marker — once set, a later pass never re-runs. */
    public static boolean grandfatherDone;

    /**
     * Live read of a player's sighting for a village centre, or {@code null} if unseen. The reference is
     * LIVE — mutating the returned {@link VillageSighting} (e.g. {@link VillageSighting#capital}) and
     * marking dirty updates the stored record without a writer method.
     */
    public static VillageSighting sighting(UUID playerId, long centerKey) {
        if (playerId == null) return null;
        Map<Long, VillageSighting> mine = SEEN.get(playerId);
        return mine == null ? null : mine.get(centerKey);
    }

    /** A player's whole sighting map (the live map, or an empty one if the player has none). */
    public static Map<Long, VillageSighting> allFor(UUID playerId) {
        // The empty fallback is immutable, and only an existing player's map is live. Callers must
        // not write into the result.
        if (playerId == null) return Map.of();
        Map<Long, VillageSighting> mine = SEEN.get(playerId);
        return mine == null ? Map.of() : mine;
    }

    /** Server-global read: was this centre grandfathered as existing-before-fog? */
    public static boolean isGrandfathered(long centerKey) {
        return GRANDFATHERED.contains(centerKey);
    }

    /**
     * Record a sighting (or refresh an existing one); counts are last-seen. Marks the store dirty so it
     * is saved. No-op without a viewer id, centre or faction id.
     */
    public static void see(ServerLevel level, UUID playerId, long centerKey, BlockPos center,
                           String factionId, int recruitCount, boolean capital) {
        // All three checks fail quietly, with no record and no dirty mark.
        if (playerId == null || center == null || factionId == null) return;
        ensureLoaded(level);
        Map<Long, VillageSighting> mine = SEEN.computeIfAbsent(playerId, k -> new HashMap<>());
        VillageSighting s = mine.get(centerKey);
        long now = level.m_46467_();
        if (s == null) {
            mine.put(centerKey, new VillageSighting(centerKey, center, factionId, recruitCount, capital, now));
        } else {
            // An existing record is refreshed in place; its centerKey and center stay as first
            // recorded.
            s.refresh(factionId, recruitCount, capital, now);
        }
        markDirty(level);
    }

    /**
     * Forget a village centre for EVERYONE — dropping its sightings and its grandfathered status.
     * Safe no-op if unknown.
     */
    public static void forgetCenter(ServerLevel level, long centerKey) {
        ensureLoaded(level);
        // Losing grandfathered status alone counts as a change worth saving.
        boolean changed = GRANDFATHERED.remove(centerKey);
        for (Map<Long, VillageSighting> mine : SEEN.values()) {
            changed |= mine.remove(centerKey) != null;
        }
        // Players left with no sightings are dropped from the store entirely.
        SEEN.entrySet().removeIf(e -> e.getValue().isEmpty());
        // The store is only marked dirty when something was actually removed.
        if (changed) markDirty(level);
    }

    // ---- persistence ----

    public static void ensureLoaded(ServerLevel level) {
        if (level != null) FogSaveData.get(level);
    }

    public static void markDirty(ServerLevel level) {
        if (level != null) FogSaveData.get(level).m_77762_();
    }

    /**
     * Clearing grandfatherDone lets the one-shot grandfather pass run again. It pairs with
     * FogManager.reset(), which zeroes the grace counter.
     */
    public static void reset() {
        SEEN.clear();
        GRANDFATHERED.clear();
        grandfatherDone = false;
    }
}
