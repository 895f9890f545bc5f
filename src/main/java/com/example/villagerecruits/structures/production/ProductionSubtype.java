package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.economy.materials.ResourceFamily;

import java.util.Locale;

/**
 * The production building types: which {@link ResourceFamily} each serves and which
 * structure key it is built from.
 */
public enum ProductionSubtype {

    /** Lumber camp; produces wood. */
    LUMBER(ResourceFamily.WOOD, ProductionStructures.PREFIX + "lumber_camp"),
    /** Mine entrance; produces stone. */
    MINE(ResourceFamily.STONE, ProductionStructures.PREFIX + "mine_entrance"),
    /** Sheep pen; produces wool. */
    WOOL(ResourceFamily.WOOL, ProductionStructures.PREFIX + "sheep_pen"),
    /** Wheat farm. */
    FARM(null, ProductionStructures.PREFIX + "wheat_farm"),
    /** Cow pen. */
    COW(null, ProductionStructures.PREFIX + "cow_pen"),
    /** Blacksmith forge. */
    FORGE(null, ProductionStructures.PREFIX + "forge"),
    /** Fishery. */
    FISHERY(null, ProductionStructures.PREFIX + "fishery"),
    /** Kitchen. */
    KITCHEN(null, ProductionStructures.PREFIX + "kitchen"),
    /** Tank factory; its key lies outside the production prefix. Never returned by {@link #pick}. */
    TANK_FACTORY(null, "village_recruits:tank_factory");

    /** Family this building produces, or {@code null}. */
    public final ResourceFamily family;

    /** Key of the structure built for this subtype. */
    public final String structureKey;

    ProductionSubtype(ResourceFamily family, String structureKey) {
        this.family = family;
        this.structureKey = structureKey;
    }

    /** Stored subtype value — simply the lowercased enum name. */
    public String metaSubtype() { return name().toLowerCase(Locale.ROOT); }

    /** Forgiving parse of a subtype name; unknown/blank -> {@code null}. Accepts any case. */
    public static ProductionSubtype parse(String s) {
        // Inverse of metaSubtype(), which stores the lowercased name, so renaming a constant stops
        // stored values from parsing.
        if (s == null) return null;
        try {
            return ProductionSubtype.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Blank input trims to a name valueOf rejects, so it also ends here as null.
            return null;
        }
    }

    /** The subtype a stored structure key maps to (via
     * {@link ProductionStructurePool#subtypeOf}), or {@code null} if the key is unknown. */
    public static ProductionSubtype forStructureKey(String key) {
        return ProductionStructurePool.subtypeOf(key);
    }

    /** Weighted pick from a value {@code t} in [0,1). */
    public static ProductionSubtype pick(double t) {
        // The bands are LUMBER 0.28, MINE 0.24, FARM 0.14, COW 0.14, WOOL 0.06, FORGE 0.07,
        // KITCHEN 0.07. FISHERY and TANK_FACTORY are never picked. t below 0 gives LUMBER, and t
        // of 0.93 or more, including 1 and NaN, gives KITCHEN.
        return t < 0.28 ? LUMBER : (t < 0.52 ? MINE : (t < 0.66 ? FARM : (t < 0.8 ? COW : (t < 0.86 ? WOOL : (t < 0.93 ? FORGE : KITCHEN)))));
    }

    /** The subtype used when no other pick is made. */
    public static ProductionSubtype landlockedFallback() {
        return FARM;
    }
}
