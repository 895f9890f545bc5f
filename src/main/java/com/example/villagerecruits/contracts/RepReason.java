package com.example.villagerecruits.contracts;

/**
 * Why a reputation point moved. Stored alongside the delta in the per-player
 * ledger so the standing can show WHY the relationship is where it is.
 *
 * <p>Each reason has a stable lookup {@link #key()} and a player-facing
 * {@link #phrase()}, phrased from the village's point of view — "what the
 * faction holds against you", not an activity log.
 */
public enum RepReason {
    /** Completed contract work. */
    CONTRACT_DONE("contract", "completed work"),
    /** A civilian villager was killed. */
    VILLAGER_KILLED("villager", "killing civilians"),
    /** A soldier was killed. */
    SOLDIER_KILLED("soldier", "killing soldiers"),
    /** An officer was assassinated. */
    ASSASSINATION("assassination", "assassinating our officers"),
    /** A convoy was robbed. */
    CONVOY_ROBBED("convoy", "robbing our convoys"),
    /** Contract work was abandoned. */
    CONTRACT_ABANDONED("abandoned", "abandoning work"),
    /** Direct administrative change. */
    ADMIN("admin", "a decree");

    private final String key;
    private final String phrase;

    RepReason(String key, String phrase) {
        this.key = key;
        this.phrase = phrase;
    }

    /**
     * byKey compares this exact string, so renaming a key makes lookups that use the old key
     * return null.
     */
    public String key() {
        return key;
    }

    /** Player-facing fragment describing the reason. */
    public String phrase() {
        return phrase;
    }

    /**
     * The lookup is exact and case-sensitive. A null or unknown key returns null rather than a
     * default reason.
     */
    public static RepReason byKey(String key) {
        if (key == null) return null;
        for (RepReason r : values()) if (r.key.equals(key)) return r;
        return null;
    }
}
