package com.example.villagerecruits.armory;

import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * Four-way troop class. Resolution is priority-ordered: the leader wins
 * outright, then commanders, then elites; everyone else is a soldier.
 */
public enum TroopClass {
    LEADER("Leaders", 0),
    COMMANDER("Commanders", 1),
    ELITE("Elites", 2),
    SOLDIER("Soldiers", 3);

    public final String display;
    /** Lower = resolved first when a recruit qualifies for several classes. */
    public final int priority;

    TroopClass(String display, int priority) {
        this.display = display;
        this.priority = priority;
    }

    /** Resolves the class deterministically (never null). */
    public static TroopClass of(ServerLevel level, AbstractRecruitEntity recruit) {
        // A null recruit resolves as SOLDIER.
        if (recruit == null) return SOLDIER;
        // Leader detection needs the level. With a null level, a leader falls through to the later
        // checks.
        if (level != null && VillageNPCGroupManager.isVillageLeader(level, recruit.m_20148_())) return LEADER;
        if (recruit instanceof CommanderEntity) return COMMANDER;
        if (EliteRecruitManager.isElite(recruit)) return ELITE;
        return SOLDIER;
    }

    /** Resolution order for "first class the recruit qualifies for". */
    public static TroopClass[] byPriority() {
        // This order is hand-written. Keep it in line with the priority values and with the check
        // order in of().
        return new TroopClass[]{LEADER, COMMANDER, ELITE, SOLDIER};
    }

    /**
     * Default armour-tier offset below the village's best tier: soldiers sit one
     * tier down, every other class gets the best tier.
     */
    public int defaultTierOffset() {
        // The switch has no default, so a new constant will not compile until it is given an
        // offset.
        return switch (this) {
            case LEADER -> 0;
            case COMMANDER -> 0;
            case ELITE -> 0;
            case SOLDIER -> 1;
        };
    }

    /**
     * Returns null for null or unknown names, unlike the AUTO fallback of the loadout enums, so
     * callers must handle null.
     */
    public static TroopClass byName(String s) {
        if (s == null) return null;
        for (TroopClass t : values()) if (t.name().equalsIgnoreCase(s.trim())) return t;
        return null;
    }
}
