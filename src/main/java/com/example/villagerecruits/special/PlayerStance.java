package com.example.villagerecruits.special;

/** How a special faction's soldiers treat players who are neither allies nor enemies. */
public enum PlayerStance {
    /** Leaves players alone unless they are barred or at war with it. */
    FRIENDLY,
    /** Attacks every player who is not an ally. */
    HOSTILE,
    /** Judges players by reputation and recent offences, like any village. */
    NEUTRAL;

    /** The stance named {@code s} (any case), or NEUTRAL. */
    public static PlayerStance byName(String s) {
        if (s == null) return NEUTRAL;
        for (PlayerStance p : values()) if (p.name().equalsIgnoreCase(s.trim())) return p;
        return NEUTRAL;
    }
}
