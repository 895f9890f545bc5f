package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * The research loop: research slots, starting and cancelling research, the tick that
 * advances every running level, and completion through {@link TechState#addLevel}.
 */
public final class TechManager {

    private TechManager() {}

    /** Why a research start was refused. */
    public enum StartResult {
        OK,
        DISABLED,        // tree off, admin-disabled, or not offered
        MAXED,           // already at its final level
        MISSING_PREREQ,  // prerequisites not met yet
        BUSY,            // no free research slot
        ALREADY_RUNNING, // this technology is already in a slot
        CANNOT_AFFORD,   // the stocks cannot cover the next level
        /**
         * A null level, faction or technology.
         */
        INVALID
    }

    /**
     * Parallel-research gate: one slot below the configured population, a second at or
     * above it (when parallel research is enabled).
     */
    public static int researchSlots(VillageFaction faction) {
        if (faction == null) return 1;
        if (!VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.get()) return 1;
        int need = VRConfig.COMMON.TECH_SECOND_SLOT_MIN_POPULATION.get();
        // Example: with a minimum of 20, 19 ledgered villagers give one slot and 20 give two.
        return countLedgerVillagers(faction) >= need ? 2 : 1;
    }

    /** How many more villagers the faction needs to unlock its second research slot (0 = it has one). */
    public static int villagersToSecondSlot(VillageFaction faction) {
        if (faction == null || !VRConfig.COMMON.TECH_PARALLEL_RESEARCH_ENABLED.get()) return 0;
        if (researchSlots(faction) >= 2) return 0;
        int need = VRConfig.COMMON.TECH_SECOND_SLOT_MIN_POPULATION.get();
        return Math.max(0, need - countLedgerVillagers(faction));
    }

    // ---------------------------------------------------------------- start / cancel

    /**
     * Begin researching {@code tech} in the first free slot. The level's cost is charged
     * up front, so a start the faction cannot afford fails cleanly.
     */
    public static StartResult startResearch(ServerLevel level, VillageFaction faction, Technology tech) {
        if (level == null || faction == null || tech == null) return StartResult.INVALID;
        // Every refusal below comes before charge, so a refused start never takes materials.
        if (!TechAccess.treeEnabled() || TechAccess.isDisabledByAdmin(tech)) return StartResult.DISABLED;
        // Only offered nodes are researchable.
        if (!TechAccess.isOffered(tech)) return StartResult.DISABLED;
        // Checked before MAXED, so a running final level reports ALREADY_RUNNING.
        if (TechState.slotOf(faction, tech) >= 0) return StartResult.ALREADY_RUNNING;
        if (TechState.isMaxed(faction, tech)) return StartResult.MAXED;
        if (!TechState.prerequisitesMet(faction, tech)) return StartResult.MISSING_PREREQ;
        // Slots are filled from the lowest free index within the current slot count.
        int slot = TechState.firstFreeSlot(faction, researchSlots(faction));
        if (slot < 0) return StartResult.BUSY;
        if (!TechCosts.canAfford(faction, tech)) return StartResult.CANNOT_AFFORD;
        // charge checks affordability again itself and returns false instead of taking part of the
        // cost.
        if (!TechCosts.charge(level, faction, tech)) return StartResult.CANNOT_AFFORD;
        // The cost is taken before the slot is marked as running.
        TechState.beginResearch(level, faction, tech, slot);
        return StartResult.OK;
    }

    /**
     * Cancel a running level and refund its cost. {@code tech == null} cancels the first
     * running slot.
     *
     * @return the technology whose level was cancelled, or {@code null} when nothing was
     *         running. Partial progress is lost.
     */
    public static Technology cancelResearch(ServerLevel level, VillageFaction faction, Technology tech) {
        int slot = tech == null ? TechState.firstRunningSlot(faction) : TechState.slotOf(faction, tech);
        if (slot < 0) return null;
        Technology running = TechState.researching(faction, slot);
        if (running == null) return null;
        // Refund prices the level the faction is still on, so it returns what charge took unless
        // the config changed in between.
        TechCosts.refund(level, faction, running);
        TechState.clearResearch(level, faction, slot);
        return running;
    }

    /** Refund and clear every running slot. */
    public static void cancelAllResearch(ServerLevel level, VillageFaction faction) {
        // Two is the most slots researchSlots ever grants, so this covers a slot kept after the
        // population fell.
        for (int i = 0; i < 2; i++) {
            Technology running = TechState.researching(faction, i);
            if (running != null) {
                TechCosts.refund(level, faction, running);
                TechState.clearResearch(level, faction, i);
            }
        }
    }

    // ---------------------------------------------------------------- the tick

    /** Advance research for every faction that is researching something. */
    public static void tick(ServerLevel level) {
        // With the tree off, running slots simply stop advancing; nothing is refunded or cleared.
        if (level == null || !TechAccess.treeEnabled()) return;
        // Select only factions actually researching; return early when there are none.
        List<VillageFaction> researching = new ArrayList<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f != null && TechState.isResearchingAnything(f)) researching.add(f);
        }
        if (researching.isEmpty()) return;
        for (VillageFaction faction : researching) {
            // The rate is computed once per faction, and each running slot gets the full rate
            // rather than a share.
            int rate = researchRate(faction);
            for (int i = 0; i < 2; i++) {
                Technology tech = TechState.researching(faction, i);
                if (tech == null) continue;
                // An admin disable that landed mid-research cancels (and refunds) the level.
                if (TechAccess.isDisabledByAdmin(tech)) {
                    // cancelResearch refunds and clears the slot; progress already made is lost.
                    cancelResearch(level, faction, tech);
                    continue;
                }
                TechState.addProgress(level, faction, rate, i);
                if (TechState.isComplete(faction, i)) complete(level, faction, tech, i);
            }
        }
    }

    /** A level finished: advance the level, clear the slot, announce to the faction. */
    private static void complete(ServerLevel level, VillageFaction faction, Technology tech, int slot) {
        // The level is raised before the slot is cleared, and the announcement carries the new
        // level.
        int newLevel = TechState.addLevel(level, faction, tech);
        TechState.clearResearch(level, faction, slot);
        TechEvents.onResearchCompleted(level, faction, tech, newLevel);
    }

    // ---------------------------------------------------------------- the rate

    /**
     * Research points per research interval: a per-second rate from the base, the Center's
     * ledgered villagers and the workers, scaled to the configured interval (at least 1).
     */
    public static int researchRate(VillageFaction faction) {
        if (faction == null) return 0;
        double base = VRConfig.COMMON.TECH_RESEARCH_BASE_RATE.get();
        double perVillager = VRConfig.COMMON.TECH_RESEARCH_PER_VILLAGER.get();
        double perWorker = VRConfig.COMMON.TECH_RESEARCH_PER_WORKER.get();
        double perSecond = base
                + perVillager * countLedgerVillagers(faction)
                + perWorker * Math.max(0, faction.workers);
        int interval = Math.max(1, VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        // Example: 2.5 points per second over a 100-tick interval gives 2.5 x 5 = 12.5, rounded to
        // 13.
        double perTickWindow = perSecond * (interval / 20.0);
        return Math.max(1, (int) Math.round(perTickWindow));
    }

    /** Villagers ledgered under the Center; non-positive entries are ignored. */
    public static int countLedgerVillagers(VillageFaction faction) {
        if (faction == null) return 0;
        int total = 0;
        for (int pop : faction.centerVillagerLedger.values()) {
            // Zero and negative ledger entries add nothing rather than lowering the total.
            if (pop > 0) total += pop;
        }
        return total;
    }

    /** Ticks remaining in a slot at the current rate (-1 idle or no rate, 0 ready to complete). */
    public static int ticksRemaining(VillageFaction faction, int slot) {
        Technology tech = TechState.researching(faction, slot);
        if (tech == null) return -1;
        int rate = researchRate(faction);
        // researchRate is at least 1 for any non-null faction.
        if (rate <= 0) return -1;
        int left = TechState.required(faction, slot) - TechState.progress(faction, slot);
        if (left <= 0) return 0;
        int interval = Math.max(1, VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        // The interval count is rounded up before scaling. Example: 25 points left at rate 10
        // gives 3 intervals, so 300 ticks at 100 ticks per interval.
        return (int) Math.ceil((double) left / rate) * interval;
    }

}
