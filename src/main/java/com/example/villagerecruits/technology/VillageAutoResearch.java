package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * When a village has a free research slot, pick a project so research does not idle.
 * It takes the highest-scoring offered, admin-enabled, affordable tech. Factions that
 * are not AI-run are only handled when their research steward decides to act.
 * <p>
 * The AI asks {@link TechManager} to start research, which rechecks every lock at the
 * point of use.
 *
 * <p>The score favours the faction's current branch, lower tiers, a configurable
 * firearm lean, armour-alarm and war bonuses, continuing an already started line, and
 * cheaper research.
 */
public final class VillageAutoResearch {
    private VillageAutoResearch() {}

    /** Game time of the last evaluation per faction id. */
    private static final Map<String, Long> LAST_EVAL = new HashMap<>();

    /** Cap on the research-point penalty in the score, so a very expensive tech
     *  sorts later but stays pickable. */
    private static final double RESEARCH_PENALTY_CAP = 25.0;

    /** Drop per-village throttle state. */
    public static void reset() {
        // With the map cleared, every faction is evaluated on its next tick.
        LAST_EVAL.clear();
    }

    /**
     * Tells the faction's own team what a steward just started.
     */
    private static void announceSteward(ServerLevel level, VillageFaction faction,
                                        Technology tech, boolean fromRequest) {
        // Any failure building or sending the notice is swallowed, so it cannot stop the tick
        // after research has already started.
        try {
            String text = fromRequest
                    ? "The village leader has taken up the faction's request: researching " + tech.display + "."
                    : "With no project running, the village leader has begun researching " + tech.display + ".";
            Component msg = Component.m_237113_("[Research] ").m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
            for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
                Team team = p.m_5647_();
                if (team != null && faction.id.equals(team.m_5758_())) p.m_213846_(msg);
            }
        } catch (Throwable ignored) {}
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;
        // Nothing to do while the tech tree itself is switched off.
        if (!TechAccess.treeEnabled()) return;
        if (!VRConfig.COMMON.TECH_AI_RESEARCH_ENABLED.get()) return;
        long now = level.m_46467_();
        // The configured cooldown is floored at 20 ticks.
        long cooldown = Math.max(20, VRConfig.COMMON.TECH_AI_COOLDOWN_TICKS.get());
        // Iterates a copy, so starting research or picking a starter cannot disturb the loop over
        // the manager's collection.
        for (VillageFaction f : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (f == null || f.id == null) continue;
            boolean steward = false;
            if (!VillageFactionManager.isAiVillageFaction(f.id)) {
                // Not AI-run: only act when the research steward says so.
                if (!VillageResearchSteward.shouldAct(level, f, now)) continue;
                steward = true;
            }
            // Only AI-run factions pick their starter tech on their own.
            if (!steward && StarterTech.isAvailable(f)) {
                // This runs before the cooldown check, so it is tried on every tick while a
                // starter is available.
                Technology starter = StarterTech.aiChoice(f);
                if (starter != null) StarterTech.pick(level, f, starter);
            }
            // Every allowed research slot is busy.
            if (TechState.firstFreeSlot(f, TechManager.researchSlots(f)) < 0) continue;
            // This is checked only after a free slot is found, so a faction that was busy is
            // evaluated as soon as a slot frees. The time is stored before any attempt, so a
            // failed start also waits out the cooldown.
            Long last = LAST_EVAL.get(f.id);
            if (last != null && now - last < cooldown) continue;
            LAST_EVAL.put(f.id, now);
            boolean started = false;
            if (steward) {
                // A pending request beats the village's own pick. startResearch
                // re-checks every lock, so a request that can no longer start is
                // dropped and the village picks its own instead.
                Technology asked = VillageResearchSteward.takeRequest(f.id);
                if (asked != null
                        && TechManager.startResearch(level, f, asked) == TechManager.StartResult.OK) {
                    announceSteward(level, f, asked, true);
                    started = true;
                }
            }
            if (!started) {
                Technology pick = choose(level, f);
                if (pick != null
                        && TechManager.startResearch(level, f, pick) == TechManager.StartResult.OK) {
                    if (steward) announceSteward(level, f, pick, false);
                    started = true;
                }
            }
            // Only a successful start is reported to the steward.
            if (started && steward) VillageResearchSteward.noteStarted(f.id);
        }

    }

    /** The AI's choice for one village, or null when nothing is eligible. */
    public static Technology choose(ServerLevel level, VillageFaction f) {
        List<Technology> candidates = new ArrayList<>();
        for (Technology tech : Technology.ALL) {
            if (TechAccess.isDisabledByAdmin(tech)) continue;
            if (!TechAccess.isOffered(tech)) continue;
            if (TechState.isMaxed(f, tech)) continue;
            if (TechState.slotOf(f, tech) >= 0) continue;   // is a running slot's project
            if (!TechState.prerequisitesMet(f, tech)) continue;
            // startResearch checks cost again and may still refuse.
            if (!TechCosts.canAfford(f, tech)) continue;
            candidates.add(tech);
        }
        if (candidates.isEmpty()) return null;

        TechCategory favoured = favouredBranch(level, f);
        long now = level.m_46467_();
        Technology best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Technology tech : candidates) {
            double score = score(f, tech, favoured, now);
            // The strict comparison keeps the earliest tech in declaration order on a tie.
            if (score > bestScore) {
                bestScore = score;
                best = tech;
            }
        }
        return best;
    }

    /** Which branch this village leans toward, derived from its villagers, soldiers
     *  and stockpile. */
    private static TechCategory favouredBranch(ServerLevel level, VillageFaction f) {
        int villagers = TechManager.countLedgerVillagers(f);
        int soldiers = f.recruits.size();
        // The checks run in order. For example, 30 villagers and 9 recruits (27 < 30) gives
        // MILITARY even with a full stockpile.
        if (villagers > 0 && soldiers * 3 < villagers) return TechCategory.MILITARY;
        if (stockpileIsFull(level, f)) return TechCategory.LOGISTICS;
        if (villagers >= 40) return TechCategory.AGRICULTURE;
        // With no villagers and no recruits, 0 >= 0 gives FRONTIER.
        return soldiers >= villagers ? TechCategory.FRONTIER : TechCategory.MILITARY;
    }

    /** True when any family is at or near cap — the trigger to invest in Logistics. */
    private static boolean stockpileIsFull(ServerLevel level, VillageFaction f) {
        int cap = VillageMaterialStock.capFor(level, f);
        // A cap of 0 or less would make every family look full, so it counts as not full.
        if (cap <= 0) return false;
        for (ResourceFamily family : ResourceFamily.values()) {
            // With a cap of 1000, 850 of any one family is enough.
            if (VillageMaterialStock.get(f, family) >= cap * 0.85) return true;
        }
        return false;
    }

    /** Higher means "learn this one sooner". */
    private static double score(VillageFaction f, Technology tech, TechCategory favoured, long now) {
        double score = 0;
        // The branch the village leans toward.
        if (tech.category == favoured) score += 100;
        // Lower tiers first.
        score -= tech.tier * 12.0;
        // Firearms get a flat, configurable lean.
        score += firearmBonus(tech);
        score += ArmourAlarm.bonusFor(f, tech, now);
        score += WarReaction.researchMilitaryBonus(f, tech.category, now);
        // Continue a line already started rather than opening a second one.
        if (TechState.level(f, tech) > 0) score += 20;
        // Expensive research sorts later without ever becoming unpickable.
        double researchPenalty = TechCosts.researchPoints(tech, TechState.level(f, tech) + 1) / 200.0;
        // 2600 points costs 13; 9000 would cost 45 but is capped at 25. The branch bonus of 100
        // outweighs the 36-point tier gap between tier 1 and tier 4.
        score -= Math.min(RESEARCH_PENALTY_CAP, researchPenalty);
        return score;
    }

    /** The configured bonus for firearm techs; 0 for everything else. */
    private static double firearmBonus(Technology tech) {
        return switch (tech) {
            case GUNS, BASIC_FIREARMS, MUSKETS, FIREARM_MACHINING, PRECISION_FIREARMS,
                    ARMOR_PIERCING, RIFLING, MASTERY, BATTLE_TANKS ->
                    VRConfig.COMMON.TECH_AI_FIREARM_PRIORITY.get();
            // A configured priority of 0 gives firearms no lean either way.
            default -> 0;
        };
    }
}
