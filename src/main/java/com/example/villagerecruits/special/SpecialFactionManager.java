package com.example.villagerecruits.special;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Special factions: factions whose kind ({@link SpecialFactionType}) comes from a datapack and
 * changes how they treat players and what their units cost.
 */
public final class SpecialFactionManager {

    private SpecialFactionManager() {}

    /** Loaded types by id; replaced whole on every datapack reload. */
    private static volatile Map<String, SpecialFactionType> TYPES = Collections.emptyMap();

    /** Replaces the known types (called by the datapack loader). */
    public static void setTypes(Map<String, SpecialFactionType> types) {
        TYPES = Collections.unmodifiableMap(new LinkedHashMap<>(types));
    }

    /**
     * The faction's type: the one its {@code specialType} names, else the first type that lists
     * its id; null for an ordinary faction.
     */
    public static SpecialFactionType typeOf(VillageFaction faction) {
        if (faction == null) return null;
        Map<String, SpecialFactionType> types = TYPES;
        if (faction.specialType != null) {
            SpecialFactionType t = types.get(faction.specialType);
            if (t != null) return t;
        }
        for (SpecialFactionType t : types.values()) {
            if (t.factions().contains(faction.id)) return t;
        }
        return null;
    }

    /** True for a special faction. */
    public static boolean isSpecial(VillageFaction faction) {
        return faction != null && (faction.specialType != null || typeOf(faction) != null);
    }

    /** {@code cost} scaled by the faction's type (rounded, never negative); unchanged for others. */
    public static int scaleCost(VillageFaction faction, int cost) {
        SpecialFactionType t = typeOf(faction);
        if (t == null) return cost;
        return (int) Math.max(0L, Math.round(cost * t.costScale()));
    }
}
