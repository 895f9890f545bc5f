package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * The starting-technology pool and its bookkeeping: the tier-1 technologies a faction can
 * begin with, and the per-faction pick state.
 *
 * <p>"In the pool" is computed, not stored: a tier-1 technology joins the pool only while
 * it is offered and wired.
 *
 * <p>The pick is recorded by the technology key ({@link VillageFaction#starterTech}), and
 * the level is granted through {@link TechState} like any other research level.
 */
public final class StarterTech {

    /** A starting technology is a tier-1 node. */
    private static final int STARTER_TIER = 1;

    private StarterTech() {}

    /** Feature gate: the kill switch and the starter flag must both be on. */
    public static boolean enabled() {
        return VRConfig.COMMON.TECH_ENABLED.get()
                && VRConfig.COMMON.STARTER_TECH_ENABLED.get();
    }

    /** The live pool, in enum order, recomputed on every call. */
    public static List<Technology> pool() {
        List<Technology> out = new ArrayList<>();
        for (Technology t : Technology.values()) if (isInPool(t)) out.add(t);
        return out;
    }

    /** Whether {@code tech} is a usable starting technology right now. */
    public static boolean isInPool(Technology tech) {
        // Membership is recomputed from config and installed mods, so a node can leave the pool
        // after it was picked; picked() still returns it.
        return tech != null && tech.tier == STARTER_TIER
                && TechAccess.isOffered(tech) && TechAccess.isWired(tech);
    }

    /** Whether {@code faction} has already taken its one pick. */
    public static boolean hasPicked(VillageFaction faction) {
        // A blank key counts as no pick, so setting the field to an empty or blank string reopens
        // the pick.
        return faction != null && faction.starterTech != null && !faction.starterTech.isBlank();
    }

    /**
     * Whether {@code faction} has a pick coming: the feature is on, no pick has been
     * taken, and the pool is non-empty.
     */
    public static boolean isAvailable(VillageFaction faction) {
        return enabled() && faction != null && !hasPicked(faction) && !pool().isEmpty();
    }

    /** The recorded pick, or {@code null} when none was taken (or the key no longer resolves). */
    public static Technology picked(VillageFaction faction) {
        return hasPicked(faction) ? Technology.byKey(faction.starterTech) : null;
    }

    /**
     * Record {@code tech} as the faction's starter and grant it at level 1.
     *
     * @return {@code true} when the pick was taken; {@code false} for a double pick, an
     *         out-of-pool node, or a disabled feature.
     */
    public static boolean pick(ServerLevel level, VillageFaction faction, Technology tech) {
        // isAvailable already refuses a second pick and a disabled feature, so this order covers
        // all three refusals.
        if (!isAvailable(faction) || !isInPool(tech)) return false;
        faction.starterTech = tech.key;
        // Never lowers a level already researched: level 0 becomes 1, level 2 stays 2.
        TechState.setLevel(level, faction, tech, Math.max(1, TechState.level(faction, tech)));
        return true;
    }

    /**
     * A deterministic, weighted pool pick for AI factions, seeded by the faction id so a
     * re-run is stable and different factions spread over the pool. Firearms weigh the
     * most, then capacity, horses and shield breaking. Returns a pool node, or null when
     * the pool is empty.
     */
    public static Technology aiChoice(VillageFaction faction) {
        List<Technology> pool = pool();
        if (pool.isEmpty()) return null;
        int total = 0;
        for (Technology t : pool) total += weight(t);
        if (total <= 0) return pool.get(0);
        // The long product cannot overflow, and floorMod keeps the roll in 0..total-1 even for a
        // negative hashCode.
        int roll = Math.floorMod(((long) faction.id.hashCode()) * 0x9E3779B1L, total);
        // Example with weights 3, 2, 2, 2 (total 9): a roll of 4 passes the first node (4-3=1) and
        // stops on the second (1-2=-1).
        for (Technology t : pool) {
            roll -= weight(t);
            if (roll < 0) return t;
        }
        return pool.get(pool.size() - 1);
    }

    private static int weight(Technology tech) {
        return switch (tech) {
            case BASIC_FIREARMS -> 3;
            case CAPACITY, HORSES, SHIELD_BREAKING -> 2;
            default -> 1;
        };
    }
}
