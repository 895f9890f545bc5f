/*
 * Immutable key combining rank, weapon kind and tier, with a pipe-separated text form for storage.
 */
package com.example.villagerecruits.armory;

/**
 * The key a dressing rule is addressed by: rank x weapon kind x tier.
 */
public record GearKey(TroopClass rank, TroopKind kind, int tier) {

    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 3;

    /**
     * Nulls fall back to SOLDIER and MELEE and the tier is clamped, so encode never sees a null
     * and new GearKey(r, k, 5) has tier 3.
     */
    public GearKey {
        if (rank == null) rank = TroopClass.SOLDIER;
        if (kind == null) kind = TroopKind.MELEE;
        tier = clampTier(tier);
    }

    public static int clampTier(int tier) {
        return Math.max(MIN_TIER, Math.min(MAX_TIER, tier));
    }

    public String encode() {
        return rank.name() + "|" + kind.name() + "|" + tier;
    }

    public static GearKey decode(String s) {
        if (s == null) return null;
        // String.split drops trailing empty parts, so a string ending in a pipe fails the
        // three-part check.
        String[] parts = s.split("\\|");
        if (parts.length != 3) return null;
        TroopClass rank = TroopClass.byName(parts[0]);
        TroopKind kind = TroopKind.byName(parts[1]);
        if (rank == null || kind == null) return null;
        int tier;
        try { tier = Integer.parseInt(parts[2].trim()); }
        catch (NumberFormatException e) { return null; }
        // Decode rejects an out-of-range tier instead of clamping it: SOLDIER|MELEE|5 gives null.
        if (tier < MIN_TIER || tier > MAX_TIER) return null;
        return new GearKey(rank, kind, tier);
    }
}
