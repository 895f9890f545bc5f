package com.example.villagerecruits.faction;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.technology.TechCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * How a faction responds to the fight it just had.
 *
 * The last fight's outcome is remembered on the faction, and other systems ask for
 * the resulting posture:
 *   - DEFENSIVE  just lost a fight. Gets a military research bonus, and nearby
 *                villages send troops towards the threatened center.
 *   - EMBOLDENED just won. Shorter waits between attacks.
 *   - NORMAL     everything else, including once WAR_REACTION_TICKS have passed.
 */
public final class WarReaction {
    private WarReaction() {}

    public enum Posture { NORMAL, DEFENSIVE, EMBOLDENED }

    /**
     * Call this when a fight resolves.
     *
     * @param level   the world
     * @param factionId  the faction that fought -- this is who is affected
     * @param win     did this faction win
     * @param where   where it happened, for telling the players; may be null
     * @param what    a short phrase for what the fight was, e.g. "siege at 120, -40"
     *                or "raid on Cole's Ferry", for the messages
     */
    public static void note(ServerLevel level, String factionId, boolean win,
                            BlockPos where, String what) {
        if (level == null || factionId == null || factionId.isEmpty()) return;
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return;

        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return;

        // The fight time is stored as game time. Any value of 0 or less reads as "no fight on
        // record", so a fight recorded at time 0 is ignored.
        long now = level.m_46467_();
        f.warOutcomeAt = now;
        f.warOutcomeWin = win;
        f.warOutcomeCenter = where;
        VillageFactionSaveData.get(level).m_77762_();

        // Both winners and losers are told; only a loss triggers reinforcement.
        tellTheFaction(level, f, win, where, what);

        if (!win) reinforce(level, f, where);
    }

    /**
     * This faction's posture right now. A posture that has run out its
     * WAR_REACTION_TICKS is simply NORMAL.
     */
    public static Posture postureOf(VillageFaction f, long now) {
        if (f == null) return Posture.NORMAL;
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return Posture.NORMAL;
        if (f.warOutcomeAt <= 0) return Posture.NORMAL;
        // A timestamp ahead of now gives NORMAL instead of a negative age.
        if (f.warOutcomeAt > now) return Posture.NORMAL;
        // The boundary is inclusive. With 6000 ticks, a fight at tick 1000 still counts at 7000
        // and is NORMAL from 7001.
        if (now - f.warOutcomeAt > VRConfig.COMMON.WAR_REACTION_TICKS.get())
            return Posture.NORMAL;

        return f.warOutcomeWin ? Posture.EMBOLDENED : Posture.DEFENSIVE;
    }

    public static boolean isDefensive(VillageFaction f, long now) {
        return postureOf(f, now) == Posture.DEFENSIVE;
    }

    public static boolean isEmboldened(VillageFaction f, long now) {
        return postureOf(f, now) == Posture.EMBOLDENED;
    }

    /**
     * Multiplier on how long this faction waits between attacks. Only an
     * emboldened faction gets a different value (never below 0.05); everything
     * else is 1.
     */
    public static double attackCooldownScale(VillageFaction f, long now) {
        switch (postureOf(f, now)) {
            case EMBOLDENED:
                // The floor keeps attacks from becoming near-instant. A 2000-tick wait never drops
                // below 100 ticks.
                return Math.max(0.05,
                        VRConfig.COMMON.WAR_REACTION_WIN_COOLDOWN_SCALE.get());
            default:
                return 1.0;
        }
    }

    /**
     * Extra research for a defensive faction, applied to the MILITARY branch only.
     * Every other branch and posture gets 0.
     */
    public static double researchMilitaryBonus(VillageFaction f, TechCategory branch, long now) {
        if (branch != TechCategory.MILITARY) return 0.0;
        return isDefensive(f, now)
                ? VRConfig.COMMON.WAR_REACTION_RESEARCH_BONUS.get() : 0.0;
    }

    /**
     * Tell the faction's own players, so the difference in behaviour is not
     * mysterious. Sent to the winners too.
     */
    private static void tellTheFaction(ServerLevel level, VillageFaction f,
                                       boolean win, BlockPos where, String what) {
        if (!VRConfig.COMMON.WAR_REACTION_ANNOUNCE.get()) return;
        if (level.m_7654_() == null) return;

        // Both prefixes have the same text; only the colour tells win from loss.
        MutableComponent msg = Component.m_237113_(win ? "[War] " : "[War] ")
                .m_130940_(win ? ChatFormatting.GREEN : ChatFormatting.RED)
                .m_7220_(Component.m_237113_(win
                        ? "We have won the " + what
                        : "We have lost the " + what)
                        .m_130940_(win ? ChatFormatting.GREEN : ChatFormatting.RED));
        if (where != null) {
            msg.m_7220_(Component.m_237113_(" at ")
                    .m_130940_(ChatFormatting.GRAY))
               .m_7220_(Component.m_237113_("[" + where.m_123341_()
                        + ", " + where.m_123343_() + "]")
                        .m_130940_(ChatFormatting.YELLOW));
        }
        msg.m_7220_(Component.m_237113_(".").m_130940_(ChatFormatting.GRAY));

        MutableComponent tail = Component.m_237113_(win
                ? "  The faction presses its advantage."
                : "  The faction goes on the defensive and reinforces.")
                .m_130940_(ChatFormatting.DARK_GRAY);

        // The only test of membership is the player's scoreboard team name matching the faction
        // id. Players without that team get no message.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team t = p.m_5647_();
            if (t != null && t.m_5758_().equals(f.id)) {
                p.m_213846_(msg.m_6881_().m_7220_(tail));
            }
        }
    }

    /**
     * On a loss, move troops from the faction's other villages within the
     * reinforce radius to its center nearest the threatened spot, up to the
     * configured per-village and total limits, leaving each source its minimum
     * garrison.
     */
    private static void reinforce(ServerLevel level, VillageFaction f, BlockPos threatened) {
        if (!VRConfig.COMMON.WAR_REACTION_REINFORCE.get()) return;
        if (threatened == null) return;

        int perVillage = VRConfig.COMMON.WAR_REACTION_REINFORCE_PER_VILLAGE.get();
        if (perVillage <= 0) return;

        int minGarrison = VRConfig.COMMON.ATTACK_MIN_GARRISON.get();
        double radius  = VRConfig.COMMON.WAR_REACTION_REINFORCE_RADIUS.get();
        // The radius is squared to match the squared distance below. A radius of 64 compares
        // against 4096.
        double radSq = radius * radius;

        // Troops go to the faction's own center nearest the threatened spot, not to the spot
        // itself. A faction with no center moves nothing.
        BlockPos destination = VillageFactionManager.getNearestCenterOfFaction(level, f, threatened);
        if (destination == null) return;

        int moved = 0;
        int budget = VRConfig.COMMON.WAR_REACTION_REINFORCE_MAX.get();

        for (BlockPos from : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (from == null || from.equals(destination)) continue;
            // With a budget of 0 or less, no troops move.
            if (moved >= budget) break;
            // only villages close enough to matter; a garrison on the far side of the
            // realm is not coming to save this one
            if (from.m_123331_(destination) > radSq) continue;

            // The request never exceeds what is left of the budget. With 5 per village and a
            // budget of 12, the third village is asked for 2. Only the count actually returned is
            // added, so a short village leaves budget for the next one.
            moved += TroopMovementManager.moveTroops(level, f.id, from, destination,
                    Math.min(perVillage, budget - moved), minGarrison);
        }
    }

    /** Human-readable posture. */
    public static String describe(VillageFaction f, long now) {
        if (!VRConfig.COMMON.WAR_REACTION_ENABLED.get()) return "war reaction: off";
        if (f == null || f.warOutcomeAt <= 0) return "war reaction: no fight on record";
        // The age is clamped at 0 so a future timestamp never prints negative seconds. Dividing by
        // 20 gives seconds at 20 ticks per second: 1200 ticks shows as 60s.
        long age = Math.max(0, now - f.warOutcomeAt);
        Posture p = postureOf(f, now);
        String when = "last fight " + (f.warOutcomeWin ? "WON" : "LOST")
                + " at " + (f.warOutcomeCenter == null ? "?"
                        : f.warOutcomeCenter.m_123341_() + "," + f.warOutcomeCenter.m_123343_())
                + ", " + (age / 20) + "s ago";
        return "war reaction: " + p + " (" + when + ")";
    }
}
