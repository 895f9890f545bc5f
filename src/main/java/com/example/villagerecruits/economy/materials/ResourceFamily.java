package com.example.villagerecruits.economy.materials;

import java.util.Locale;

/**
 * The building-material families a village stocks in {@link VillageMaterialStock}.
 * Their names are the stock keys (merchant rows, convoy cargo, datapack costs).
 */
public enum ResourceFamily {
    WOOD,
    STONE,
    SAND,
    WOOL;

    /**
     * The family whose name is {@code key}, ignoring case and surrounding blanks;
     * {@code null} for anything else (so a datapack key that is not a family stays
     * an equipment counter).
     */
    public static ResourceFamily parse(String key) {
        if (key == null) return null;
        String k = key.trim().toUpperCase(Locale.ROOT);
        for (ResourceFamily f : values()) {
            if (f.name().equals(k)) return f;
        }
        return null;
    }
}
