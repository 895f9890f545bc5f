package com.example.villagerecruits.technology;

import com.example.villagerecruits.assessment.TankThreat;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * Tracks when a faction has met armour (a tank), warns its allies, and while the alarm is active
 * gives the research steps toward ARMOR_PIERCING and BATTLE_TANKS extra research priority.
 * The alarm stays off once {@link TankThreat#canAnswerArmour} says the faction can already answer armour.
 */
public final class ArmourAlarm {
    private ArmourAlarm() {}

    /** Minimum ticks between two armour stamps for the same faction. */
    private static final long RESTAMP_INTERVAL_TICKS = 1_200L;

    /**
     * Empty or null ids are ignored. A lookup that finds no faction passes null on, and the
     * faction overload drops it.
     */
    public static void note(ServerLevel level, String factionId) {
        if (level == null || factionId == null || factionId.isEmpty()) return;
        if (!enabled()) return;
        note(level, VillageFactionManager.getFaction(factionId));
    }

    /** Record that {@code faction} has met armour, and pass the word to its allies. */
    public static void note(ServerLevel level, VillageFaction faction) {
        if (level == null || faction == null) return;
        if (!enabled()) return;

        long now = level.m_46467_();
        if (faction.armourSeenAt > now) faction.armourSeenAt = 0L; // tolerate a rewound clock
        // One stamp per faction per 1,200 ticks. With a stamp at 5,000, notes are dropped until
        // tick 6,200.
        if (now - faction.armourSeenAt < RESTAMP_INTERVAL_TICKS) return;
        faction.armourSeenAt = now;
        VillageFactionSaveData.get(level).m_77762_();

        // Allies are told only when the seer's own stamp was renewed, so throttled notes never
        // reach them.
        warnAllies(level, faction, now);
    }

    /**
     * Each ally gets the same stamp, so its own alarm and research bonus start as well. An ally
     * stamped within the last 1,200 ticks, by its own tank or by another ally's report, is skipped
     * and not told again.
     */
    private static void warnAllies(ServerLevel level, VillageFaction seer, long now) {
        // With the ally relay off, only the seer itself is stamped.
        if (!VRConfig.COMMON.TECH_ARMOUR_ALARM_ALLIES.get()) return;

        for (VillageFaction other : VillageFactionManager.getAllFactions()) {
            if (other == null || other.id == null) continue;
            // The seer was stamped already by the caller.
            if (other == seer) continue;
            if (!FactionTargeting.allied(seer.id, other.id)) continue;

            // Same per-faction throttle the seer uses: do not re-announce the same tank.
            if (other.armourSeenAt > now) other.armourSeenAt = 0L;
            if (now - other.armourSeenAt < RESTAMP_INTERVAL_TICKS) continue;
            other.armourSeenAt = now;
            tellAlly(level, other, seer);
        }
        // Mark the save data dirty once after all allies are stamped.
        VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * Announcing is separate from stamping: with announcements off, the ally is still stamped and
     * alarmed, but nobody is told.
     */
    private static void tellAlly(ServerLevel level, VillageFaction ally, VillageFaction seer) {
        if (!VRConfig.COMMON.TECH_ARMOUR_ALARM_ANNOUNCE.get()) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;

        Component msg = Component.m_237113_("[War] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Our ally " + seer.id
                        + " has run into ARMOUR.").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(
                        "  Arrows and plain muskets cannot hurt a tank - our smiths are working on an answer.")
                        .m_130940_(ChatFormatting.GRAY));

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Team team = p.m_5647_();
            // Only players whose team name equals the ally's faction id get the message. Players
            // with no team get nothing.
            if (team != null && ally.id.equals(team.m_5758_())) p.m_213846_(msg);
        }
    }

    /** The alarm is wanted: the feature is on and its research priority is above zero. */
    public static boolean enabled() {
        // A priority of zero or below switches the whole alarm off, since bonusFor could add
        // nothing anyway.
        return VRConfig.COMMON.TECH_ARMOUR_ALARM_ENABLED.get()
                && VRConfig.COMMON.TECH_ARMOUR_RESEARCH_PRIORITY.get() > 0.0;
    }

    /**
     * Is {@code faction} currently wanting armour answers? True when it met a tank within the
     * configured alarm window and cannot yet answer armour.
     */
    public static boolean alarmed(VillageFaction faction, long now) {
        if (!enabled() || faction == null) return false;
        // A stamp of 0 or less means the faction never met a tank.
        if (faction.armourSeenAt <= 0L) return false;
        if (faction.armourSeenAt > now) return true; // clock rewound; treat as fresh
        int window = VRConfig.COMMON.TECH_ARMOUR_ALARM_TICKS.get();
        // The window is inclusive. With a stamp at 1,000 and a window of 6,000, the faction is
        // alarmed up to 7,000 and calm at 7,001.
        if (now - faction.armourSeenAt > window) return false;
        // Once armour can be answered, the alarm sleeps even inside the window.
        return !TankThreat.canAnswerArmour(faction);
    }

    /** Research priority for {@code tech} while alarmed; zero otherwise. */
    public static double bonusFor(VillageFaction faction, Technology tech, long now) {
        if (tech == null || !alarmed(faction, now)) return 0.0;
        // Only the immediate next steps get the bonus, not every tech further down the chain.
        for (Technology step : stepsWanted(faction)) {
            if (step == tech) return VRConfig.COMMON.TECH_ARMOUR_RESEARCH_PRIORITY.get();
        }
        return 0.0;
    }

    /** The next reachable research steps toward ARMOR_PIERCING and then BATTLE_TANKS. */
    public static List<Technology> stepsWanted(VillageFaction faction) {
        // Holds at most one step per goal. When both goals lead to the same step, it is listed
        // once.
        List<Technology> out = new ArrayList<>(2);
        addStep(out, faction, Technology.ARMOR_PIERCING);
        addStep(out, faction, Technology.BATTLE_TANKS);
        return out;
    }

    private static void addStep(List<Technology> out, VillageFaction faction, Technology goal) {
        if (!TechAccess.isOffered(goal)) return;
        // Each goal gets a fresh visited set, so a step already found for ARMOR_PIERCING can be
        // found again for BATTLE_TANKS and then deduplicated.
        Technology step = nextStepToward(faction, goal, EnumSet.noneOf(Technology.class));
        if (step != null && !out.contains(step)) out.add(step);
    }

    /** First not-yet-maxed tech toward {@code goal}, prerequisites first. */
    private static Technology nextStepToward(VillageFaction faction, Technology goal, Set<Technology> seen) {
        // The visited set stops prerequisite cycles. A tech reached a second time yields null.
        if (goal == null || !seen.add(goal)) return null;
        if (TechState.isMaxed(faction, goal)) return null;
        // Techs that are not offered or are disabled by an admin are not steps.
        if (!TechAccess.isOffered(goal)) return null;
        if (TechAccess.isDisabledByAdmin(goal)) return null;
        // All prerequisites are met, so the goal itself is the next thing to research.
        if (TechState.prerequisitesMet(faction, goal)) return goal;
        for (Technology need : goal.prerequisites()) {
            // Prerequisites with any level are passed over. Search is depth-first in
            // prerequisites() order, and the first reachable step wins. Null means every path is
            // maxed, not offered or disabled.
            if (TechState.level(faction, need) > 0) continue;
            Technology step = nextStepToward(faction, need, seen);
            if (step != null) return step;
        }
        return null;
    }

    /** One human-readable status line. */
    public static String describe(VillageFaction faction, long now) {
        if (!enabled()) return "armour alarm: off";
        if (faction == null) return "armour alarm: no faction";
        if (faction.armourSeenAt <= 0L) return "armour alarm: never met a tank";
        // Clamped so a rewound clock never shows a negative age. age / 20 turns ticks into
        // seconds, e.g. 2,400 ticks is 120 s.
        long age = Math.max(0L, now - faction.armourSeenAt);
        if (!alarmed(faction, now)) {
            // The alarm sleeps once armour is answered rather than being forgotten, so say WHY.
            return TankThreat.canAnswerArmour(faction)
                    ? "armour alarm: met a tank " + (age / 20L) + "s ago, but it can already answer armour"
                    : "armour alarm: expired (met a tank " + (age / 20L) + "s ago)";
        }
        List<Technology> steps = stepsWanted(faction);
        // Happens when both goals are maxed, not offered, or blocked behind disabled
        // prerequisites.
        if (steps.isEmpty()) {
            return "armour alarm: ACTIVE but no reachable answer to research";
        }
        StringBuilder sb = new StringBuilder("armour alarm: ACTIVE (met a tank ")
                .append(age / 20L).append("s ago) - researching toward");
        for (Technology t : steps) sb.append(' ').append(t.display);
        return sb.toString();
    }
}
