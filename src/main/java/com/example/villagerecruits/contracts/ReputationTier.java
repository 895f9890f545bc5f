package com.example.villagerecruits.contracts;

import net.minecraft.ChatFormatting;

/**
 * Reputation tiers with their display colours: deep red, red, grey, green, aqua, gold. Each tier
 * also sets the highest contract tier a player may take on the board.
 */
public enum ReputationTier {
    /**
     * Ranges are inclusive, contiguous and cover every int, and of() checks them in declaration
     * order. Hated and Disliked unlock no contracts, and Honoured and Champion share tier 3.
     */
    HATED(Integer.MIN_VALUE, -50, 0, "Hated", ChatFormatting.DARK_RED, 0xFF5555),
    DISLIKED(-49, -10, 0, "Disliked", ChatFormatting.RED, 0xFF8080),
    NEUTRAL(-9, 19, 1, "Neutral", ChatFormatting.GRAY, 0xB0B0B0),
    TRUSTED(20, 49, 2, "Trusted", ChatFormatting.GREEN, 0x66DD66),
    HONOURED(50, 79, 3, "Honoured", ChatFormatting.AQUA, 0x66DDDD),
    CHAMPION(80, Integer.MAX_VALUE, 3, "Champion", ChatFormatting.GOLD, 0xFFCC33);

    private final int min;
    private final int max;
    private final int contractTier;
    private final String display;
    private final ChatFormatting chatColor;
    private final int rgb;

    ReputationTier(int min, int max, int contractTier, String display, ChatFormatting chatColor, int rgb) {
        this.min = min;
        this.max = max;
        this.contractTier = contractTier;
        this.display = display;
        this.chatColor = chatColor;
        this.rgb = rgb;
    }

    /** The highest contract tier (0-3) this tier unlocks. */
    public int contractTier() { return contractTier; }

    public String display() { return display; }

    public ChatFormatting chatColor() { return chatColor; }

    public int rgb() { return rgb; }

    public int min() { return min; }

    public int max() { return max; }

    /** The tier containing this raw reputation value. */
    public static ReputationTier of(int reputation) {
        for (ReputationTier t : values()) {
            // Both bounds are inclusive, so 19 is Neutral and 20 is Trusted; -50 is Hated and -49
            // is Disliked.
            if (reputation >= t.min && reputation <= t.max) return t;
        }
        // Reached only if the ranges above leave a gap.
        return NEUTRAL;
    }
}
