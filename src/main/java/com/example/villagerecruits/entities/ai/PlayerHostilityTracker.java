package com.example.villagerecruits.entities.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Players (and owners of recruits) who attacked a faction's people: the faction's soldiers treat
 * them as enemies for {@link #HOSTILE_TICKS} after the last offence.
 */
public final class PlayerHostilityTracker {

    private PlayerHostilityTracker() {}

    /** How long an offence is remembered, in game ticks (five minutes). */
    public static final long HOSTILE_TICKS = 6000L;

    /** faction id -> player -> game time of the last offence. */
    private static final Map<String, Map<UUID, Long>> MARKS = new HashMap<>();

    /** Remembers that {@code player} attacked {@code factionId} at {@code now}. */
    public static synchronized void markHostile(String factionId, UUID player, long now) {
        if (factionId == null || player == null) return;
        MARKS.computeIfAbsent(factionId, k -> new HashMap<>()).put(player, now);
    }

    /** True while {@code player}'s last offence against {@code factionId} is recent; forgets stale ones. */
    public static synchronized boolean isHostile(String factionId, UUID player, long now) {
        if (factionId == null || player == null) return false;
        Map<UUID, Long> marks = MARKS.get(factionId);
        if (marks == null) return false;
        Long at = marks.get(player);
        if (at == null) return false;
        if (now >= at && now - at <= HOSTILE_TICKS) return true;
        marks.remove(player);
        if (marks.isEmpty()) MARKS.remove(factionId);
        return false;
    }
}
