package com.example.villagerecruits.faction;

import net.minecraft.core.BlockPos;

/**
 * Deterministic village names: a prefix and a suffix joined together, sometimes
 * followed by an epithet (Fairhaven Crossing, Blackburn).
 *
 * Names are a pure function of the village center's chunk, so the same center always
 * gets the same name.
 */
public final class VillageNameGenerator {
    private VillageNameGenerator() {}

    private static final String[] PREFIX = {
            "Ash", "Black", "Bram", "Bright", "Clear", "Cold", "Crow",
            "Dun", "East", "Elder", "Fair", "Fern", "Ford", "Glen",
            "Gold", "Grey", "Hart", "Hawk", "Hazel", "High", "Holt",
            "Iron", "Kirk", "Lark", "Long", "Marsh", "Mill", "North",
            "Oak", "Old", "Raven", "Red", "Rook", "Rye", "Salt",
            "Sharp", "Silver", "Stone", "Storm", "Summer", "Thorn", "Wester",
            "Wheat", "White", "Wild", "Willow", "Winter", "Wolf", "Wood",
            "Yew"
    };

    private static final String[] SUFFIX = {
            "bridge", "brook", "burn", "bury", "by", "combe", "cross",
            "dale", "den", "field", "ford", "gard", "gate", "haven",
            "hill", "hollow", "holm", "hurst", "keep", "mere", "moor",
            "mouth", "reach", "ridge", "shire", "stead", "stone", "thorpe",
            "vale", "watch", "well", "wick", "wold", "worth"
    };

    private static final String[] EPITHET = {
            "Crossing", "Ferry", "Hold", "Landing", "Mill", "Rest", "Wharf"
    };

    /**
     * Names hash the center's chunk, not its block, so every center inside the same 16x16 chunk
     * gets the same name. A null center always gets "Nowhere".
     */
    public static String nameFor(BlockPos center) {
        if (center == null) return "Nowhere";

        // The arithmetic shift floors negative coordinates, so block x = -1 falls in chunk -1, not
        // chunk 0.
        long h = mix(center.m_123341_() >> 4, center.m_123343_() >> 4);
        String prefix = PREFIX[Math.floorMod(h, PREFIX.length)];
        // Each choice reads different bits of the hash. floorMod keeps the index non-negative when
        // h is negative.
        String suffix = SUFFIX[Math.floorMod(h >> 8, SUFFIX.length)];
        String name = prefix + suffix;

        // Roughly one village in six gets an epithet appended
        if (Math.floorMod(h >> 16, 6) == 0) {
            name = name + " " + EPITHET[Math.floorMod(h >> 24, EPITHET.length)];
        }
        return name;
    }

    private static long mix(int x, int z) {
        // Changing any constant or shift here renames every existing village.
        long h = (long) x * 0x9E3779B97F4A7C15L ^ (long) z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
