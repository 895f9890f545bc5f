package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.TankBridge;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;

/**
 * The single place that decides technology availability. Consumers ask here for a
 * faction's effective level of a technology instead of reading research state directly,
 * so the master switch, mod presence, the admin disable list and owner disables are
 * applied in one spot.
 */
public final class TechAccess {

    private TechAccess() {}

    // =====================================================================
    // Keyed accessors
    // =====================================================================

    /** Whether {@code faction} has at least one effective level of {@code tech}. */
    public static boolean isActive(VillageFaction faction, Technology tech) {
        return effectiveLevel(faction, tech) > 0;
    }

    /**
     * The technology's effective level for {@code faction}: the researched level, or 0 when
     * the tree is off, the technology's mod is missing, an admin disabled it, or its owner
     * disabled it.
     */
    public static int effectiveLevel(VillageFaction faction, Technology tech) {
        // Checks run from global to per-faction; the first that fails yields 0, and none throws.
        if (faction == null || tech == null) return 0;
        if (!treeEnabled()) return 0;
        if (!isAvailable(tech)) return 0;
        if (isDisabledByAdmin(tech)) return 0;
        if (TechState.isDisabledByOwner(faction, tech)) return 0;
        return TechState.level(faction, tech);
    }

    // =====================================================================
    // Offer state
    // =====================================================================

    /**
     * Availability by installed mod only; the admin disable list is applied separately.
     */
    public static boolean isAvailable(Technology tech) {
        if (tech == null) return false;
        return switch (tech) {
            // Firemusket family: requires the Musket Mod.
            case BASIC_FIREARMS, MUSKETS, ARMOR_PIERCING, RIFLING, MASTERY ->
                    MusketCompatFlag.MUSKET_MOD_PRESENT;
            // Precision line: requires TACZ.
            case PRECISION_FIREARMS -> FirearmModFlags.TACZ_PRESENT;
            // Machining line: requires Warium.
            case FIREARM_MACHINING -> FirearmModFlags.WARIUM_PRESENT;
            // The tank node is available only when a tank mod is installed.
            case BATTLE_TANKS -> TankBridge.available();
            // Any technology not named above needs no mod; a new mod-gated node must be added here
            // or it is always available.
            default -> true;
        };
    }

    /**
     * Nodes explicitly declared as wired, i.e. having a gameplay effect. A node that is not
     * listed is still offered by {@link #isOffered} when it leads to a wired node.
     */
    private static final EnumSet<Technology> WIRED = EnumSet.of(
            Technology.CAPACITY,
            Technology.SHIELD_BREAKING,
            Technology.NEUTRAL_MOBS,
            Technology.NAVY_SEALS,
            Technology.ELITE_TRAINING,
            Technology.BATTLE_MEDICS,
            Technology.HORSES,
            Technology.GOLDEN_FOODS,
            Technology.BASIC_FIREARMS,
            Technology.MUSKETS,
            Technology.RIFLING,
            Technology.MASTERY,
            Technology.BATTLE_TANKS,
            Technology.ARMOR_PIERCING,
            Technology.PRECISION_FIREARMS,
            Technology.FIREARM_MACHINING);

    /** Whether this node is declared as wired. */
    public static boolean isWired(Technology tech) {
        return tech != null && WIRED.contains(tech);
    }

    /**
     * True when this node may be offered: it is available by mod and either wired itself
     * or a prerequisite of an available node that leads to something wired. Independent of
     * the {@code TECH_DISABLED_LIST} kill switch.
     */
    public static boolean isOffered(Technology tech) {
        if (tech == null) return false;
        if (!isAvailable(tech)) return false;
        if (isWired(tech)) return true;
        // Each call starts with an empty seen set, so the search ends even if prerequisites form a
        // cycle.
        return unlocksSomethingOffered(tech, EnumSet.noneOf(Technology.class));
    }

    /**
     * True when researching {@code tech} opens something that is itself offered. The
     * {@code seen} set guards the depth-first search against revisiting nodes.
     */
    private static boolean unlocksSomethingOffered(Technology tech, EnumSet<Technology> seen) {
        // A revisit returns false; had that node succeeded, the search would already have returned
        // true.
        if (!seen.add(tech)) return false;
        for (Technology other : Technology.values()) {
            if (other == tech || !other.prerequisites().contains(tech)) continue;
            // An unavailable dependent blocks its whole branch, even when wired nodes lie beyond
            // it.
            if (isAvailable(other) && (isWired(other) || unlocksSomethingOffered(other, seen))) return true;
        }
        return false;
    }

    /** Every offered technology, in enum order. */
    public static List<Technology> offered() {
        List<Technology> out = new ArrayList<>();
        for (Technology t : Technology.values()) if (isOffered(t)) out.add(t);
        return out;
    }

    // ----- id-taking overloads: resolve the team back to a faction id -----

    public static boolean isActive(String factionId, Technology tech) {
        return effectiveLevel(factionId, tech) > 0;
    }

    public static int effectiveLevel(String factionId, Technology tech) {
        // An empty id is treated like a missing one, without a faction lookup.
        if (factionId == null || factionId.isEmpty()) return 0;
        return effectiveLevel(VillageFactionManager.getFaction(factionId), tech);
    }

    public static boolean isActive(Entity entity, Technology tech) {
        return effectiveLevel(entity, tech) > 0;
    }

    /** Entity-taking overload -- resolves the entity's team to a faction, then the bare form. */
    public static int effectiveLevel(Entity entity, Technology tech) {
        if (entity == null) return 0;
        Team team = entity.m_5647_();
        if (team == null) return 0;
        // The team name is used directly as the faction id.
        return effectiveLevel(team.m_5758_(), tech);
    }

    // =====================================================================
    // Internals
    // =====================================================================

    /** Master switch; treated as on when the config cannot be read. */
    public static boolean treeEnabled() {
        try {
            return VRConfig.COMMON.TECH_ENABLED.get();
        } catch (Throwable ignored) {
            // Any failure reading the config counts as enabled, so research is not switched off by
            // a read error.
            return true;
        }
    }

    /** Per-technology server kill switch. */
    public static boolean isDisabledByAdmin(Technology tech) {
        // Null reads as disabled, so startResearch refuses it with DISABLED.
        if (tech == null) return true;
        return adminDisabledKeys().contains(tech.key);
    }

    // Cached parse of TECH_DISABLED_LIST, re-parsed only when the config returns a
    // different list object.
    private static volatile List<? extends String> disabledSource;
    private static volatile Set<String> disabledCache = Set.of();

    private static Set<String> adminDisabledKeys() {
        List<? extends String> raw;
        try {
            raw = VRConfig.COMMON.TECH_DISABLED_LIST.get();
        } catch (Throwable ignored) {
            // An unreadable list disables nothing and leaves the cache as it was.
            return Set.of();
        }
        // Identity, not equality: a config that returns a new list object forces a re-parse, while
        // the same object reuses the cached set.
        if (raw == disabledSource) return disabledCache; // still the same parsed list -- cheap path
        Set<String> parsed = new HashSet<>();
        for (String s : raw) {
            if (s == null || s.isBlank()) continue;
            // Entries are trimmed and lowercased, and the lookup against tech.key is exact, so an
            // entry matches only a key that is already lowercase.
            parsed.add(s.trim().toLowerCase(Locale.ROOT));
        }
        disabledSource = raw;
        disabledCache = parsed;
        return parsed;
    }

    /** Drop the parsed disabled-list cache so the next lookup re-reads the config. */
    public static void invalidateAdminCache() {
        disabledSource = null;
        disabledCache = Set.of();
    }
}
