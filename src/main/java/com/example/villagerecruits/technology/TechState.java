package com.example.villagerecruits.technology;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.server.level.ServerLevel;

/** Read/write access to one faction's researched levels on its VillageFaction record.
 *  Every write marks the faction save data dirty. */
public final class TechState {
    private TechState() {}

    /** Maximum simultaneous research projects. Slots are 0-based. */
    public static final int MAX_SLOTS = 2;

    /**
     * Stored values are clamped into 0..maxLevel on read, so a stored 5 on a three-level tech
     * reads as 3. A null faction or tech reads as 0.
     */
    public static int level(VillageFaction f, Technology tech) {
        if (f == null || tech == null) return 0;
        int v = f.techLevels.getOrDefault(tech, 0);
        return Math.max(0, Math.min(tech.maxLevel, v));
    }

    public static boolean isResearched(VillageFaction f, Technology tech) {
        return level(f, tech) > 0;
    }

    public static boolean isMaxed(VillageFaction f, Technology tech) {
        return tech != null && level(f, tech) >= tech.maxLevel;
    }

    /** Sets an absolute level (clamped), removing the entry entirely when it reaches 0. */
    public static void setLevel(ServerLevel level, VillageFaction f, Technology tech, int value) {
        if (f == null || tech == null) return;
        int clamped = Math.max(0, Math.min(tech.maxLevel, value));
        // Removing the entry at 0 keeps the map holding only researched techs, so a missing entry
        // and level 0 mean the same.
        if (clamped <= 0) f.techLevels.remove(tech); else f.techLevels.put(tech, clamped);
        markDirty(level);
    }

    /** Adds one level and returns the new level. */
    public static int addLevel(ServerLevel level, VillageFaction f, Technology tech) {
        // At maxLevel, setLevel clamps the extra level away, so this returns the unchanged
        // maximum.
        int next = level(f, tech) + 1;
        setLevel(level, f, tech, next);
        return level(f, tech);
    }

    public static boolean prerequisitesMet(VillageFaction f, Technology tech) {
        if (tech == null) return false;
        // Any level of a prerequisite counts; it need not be maxed. An empty prerequisite list
        // passes.
        for (Technology p : tech.prerequisites()) if (level(f, p) <= 0) return false;
        return true;
    }

    // --- faction owner's own on/off ---

    public static boolean isDisabledByOwner(VillageFaction f, Technology tech) {
        return f != null && tech != null && f.techDisabled.contains(tech);
    }

    public static void setDisabledByOwner(ServerLevel level, VillageFaction f, Technology tech, boolean disabled) {
        if (f == null || tech == null) return;
        if (disabled) f.techDisabled.add(tech); else f.techDisabled.remove(tech);
        markDirty(level);
    }

    // --- in-progress research: two parallel slots, slot 0 onwards ---

    /** The project running in a slot, or null when the slot is idle. */
    public static Technology researching(VillageFaction f, int slot) {
        if (f == null) return null;
        // Only slots 0 and 1 have backing fields. MAX_SLOTS cannot grow past 2 unless fields are
        // added here and in progress, beginResearch, clearResearch and addProgress.
        return slot == 0 ? f.researchingTech : slot == 1 ? f.researchingTech2 : null;
    }

    /** True when at least one slot is running something. */
    public static boolean isResearchingAnything(VillageFaction f) {
        for (int s = 0; s < MAX_SLOTS; s++) if (researching(f, s) != null) return true;
        return false;
    }

    /** The slot already running this tech, or -1. */
    public static int slotOf(VillageFaction f, Technology tech) {
        if (tech == null) return -1;
        for (int s = 0; s < MAX_SLOTS; s++) if (researching(f, s) == tech) return s;
        return -1;
    }

    /** First idle slot below {@code allowed}, or -1 when all of them are running. */
    public static int firstFreeSlot(VillageFaction f, int allowed) {
        // An allowed count of 0 or less gives -1, and counts above MAX_SLOTS are capped.
        for (int s = 0; s < Math.min(allowed, MAX_SLOTS); s++) {
            if (researching(f, s) == null) return s;
        }
        return -1;
    }

    public static int progress(VillageFaction f, int slot) {
        if (f == null) return 0;
        return Math.max(0, slot == 0 ? f.researchProgress
                : slot == 1 ? f.researchProgress2 : 0);
    }

    /** Research points the slot's project must accumulate to finish; 0 when idle. */
    public static int required(VillageFaction f, int slot) {
        Technology tech = researching(f, slot);
        if (tech == null) return 0;
        // This is the cost of the next level, read at call time, so a level gained while the slot
        // runs changes the target.
        return TechCosts.researchPoints(tech, level(f, tech) + 1);
    }

    public static void beginResearch(ServerLevel level, VillageFaction f, Technology tech, int slot) {
        if (f == null || tech == null || slot < 0 || slot >= MAX_SLOTS) return;
        // Replaces whatever the slot held and restarts progress at 0, even when it is the same
        // tech.
        if (slot == 0) { f.researchingTech = tech; f.researchProgress = 0; }
        else { f.researchingTech2 = tech; f.researchProgress2 = 0; }
        markDirty(level);
    }

    public static void clearResearch(ServerLevel level, VillageFaction f, int slot) {
        if (f == null || slot < 0 || slot >= MAX_SLOTS) return;
        if (slot == 0) { f.researchingTech = null; f.researchProgress = 0; }
        else { f.researchingTech2 = null; f.researchProgress2 = 0; }
        markDirty(level);
    }

    public static void clearResearch(ServerLevel level, VillageFaction f) {
        for (int s = 0; s < MAX_SLOTS; s++) clearResearch(level, f, s);
    }

    public static void addProgress(ServerLevel level, VillageFaction f, int points, int slot) {
        if (f == null || points <= 0 || researching(f, slot) == null) return;
        int req = required(f, slot);
        // Points past the requirement are discarded: 90 of 100 plus 30 stores 100.
        int now = Math.min(req, progress(f, slot) + points);
        if (slot == 0) f.researchProgress = now;
        else f.researchProgress2 = now;
        markDirty(level);
    }

    public static boolean isComplete(VillageFaction f, int slot) {
        Technology tech = researching(f, slot);
        return tech != null && progress(f, slot) >= required(f, slot);
    }

    /** First slot holding work, or -1 when every slot is idle. */
    public static int firstRunningSlot(VillageFaction f) {
        for (int s = 0; s < MAX_SLOTS; s++) {
            if (researching(f, s) != null) return s;
        }
        return -1;
    }

    private static void markDirty(ServerLevel level) {
        // With no level the change stays in memory but is not flagged for saving.
        if (level == null) return;
        VillageFactionSaveData.get(level).m_77762_();
    }
}
