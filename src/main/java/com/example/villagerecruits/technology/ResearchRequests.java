package com.example.villagerecruits.technology;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds at most one standing request per faction, in memory only. A new request replaces the old
 * one.
 */
public final class ResearchRequests {
    private ResearchRequests() {}

    /** A standing research request: which tech, who asked, and when. */
    public record Request(Technology tech, UUID requester, String requesterName, long madeAt) {}

    private static final Map<String, Request> BY_FACTION = new HashMap<>();

    /** Record {@code requester}'s standing request for {@code tech}, replacing any earlier one. */
    public static void put(String factionId, Technology tech, UUID requester, String requesterName, long now) {
        if (factionId == null || tech == null) return;
        // Only the faction and tech are checked. The requester and name may be null.
        BY_FACTION.put(factionId, new Request(tech, requester, requesterName, now));
    }

    public static Request get(String factionId) {
        return factionId == null ? null : BY_FACTION.get(factionId);
    }

    /** Take (and clear) the outstanding request for {@code factionId}, if any. */
    public static Request take(String factionId) {
        // Returns and removes in one step, so a request is acted on only once.
        return factionId == null ? null : BY_FACTION.remove(factionId);
    }

    public static void clear(String factionId) {
        if (factionId != null) BY_FACTION.remove(factionId);
    }

    /**
     * Drops every faction's request.
     */
    public static void reset() {
        BY_FACTION.clear();
    }
}
