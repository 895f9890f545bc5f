package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Decides whether a village is currently under attack.
 *
 * <p>Two independent triggers — either is sufficient:
 * <ol>
 *   <li><b>Garrison alarm.</b> The village's NPC group has a live
 *       {@link VillageNPCGroupManager.NPCGroup#sharedTarget} in range that is
 *       a player or non-worker recruit, not in a field battle, and actually
 *       assaulting the village.</li>
 *   <li><b>Hostile recruit nearby.</b> A non-worker recruit within the
 *       garrison defense radius that belongs to a different, non-allied
 *       faction, is assaulting, and is either flagged {@code VR_Attacker} or
 *       of a faction at war with {@code factionId}.</li>
 * </ol>
 */
public final class VillageUnderAttack {

    /** Search radius for the village's NPC group around the center. */
    private static final double GROUP_MATCH_RADIUS = 64.0;

    /** Combat-memory window, in ticks. */
    private static final int COMBAT_MEMORY_TICKS = 10 * 20;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private VillageUnderAttack() {}

    /** Pure predicate — see class docs. */
    public static boolean isUnderAttack(ServerLevel level, String factionId, BlockPos center) {
        return explain(level, factionId, center) != null;
    }

    /**
     * Same decision as {@link #isUnderAttack} but returns a short human-readable
     * reason naming the trigger and culprit.
     *
     * @return the reason string, or {@code null} when the village is not
     *         considered under attack.
     */
    public static String explain(ServerLevel level, String factionId, BlockPos center) {
        // Missing inputs mean "not under attack" rather than an error.
        if (level == null || factionId == null || center == null) return null;
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        // Compared with squared distances. A radius of 48 gives 2304.
        double range2 = range * range;

        // 1. Garrison alarm — the group's shared target is an in-range assailant.
        VillageNPCGroupManager.NPCGroup g =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, GROUP_MATCH_RADIUS);
        // isFactionCombatant handles a null shared target, so the checks after it never see null.
        if (g != null && isFactionCombatant(g.sharedTarget) && !inFieldBattle(g.sharedTarget)
                && isAssault(level, g.sharedTarget, factionId)
                && inRangeAndAlive(g.sharedTarget, center, range2)) {
            return "garrison alarm on " + describe(g.sharedTarget);
        }

        // 2. Hostile recruit within the defense radius.
        AABB box = new AABB(center).m_82400_(range);
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity))) {
            if (!inRangeAndAlive(r, center, range2)) continue;
            if (inFieldBattle(r)) continue; // fighting in a field battle, not pressing on us
            if (!isHostileTo(level, r, factionId)) continue;
            // The first hostile recruit in query order is reported; the rest are not examined.
            return "hostile recruit nearby: " + describe(r);
        }

        return null;
    }

    /** Short "entityType of faction at pos" tag for player feedback. */
    private static String describe(net.minecraft.world.entity.LivingEntity e) {
        if (e == null) return "nothing";
        Team t = e.m_5647_();
        String who = t != null ? t.m_5758_() : "no faction";
        String tag = "";
        if (e.getPersistentData().m_128471_("VR_Attacker")) {
            tag = " [VR_Attacker]";
        }
        return e.m_6095_().m_147048_() + " of " + who
                + tag + " at " + e.m_20183_().m_123341_() + "," + e.m_20183_().m_123343_();
    }

    /**
     * Is {@code e} actually attacking? A player qualifies while a recruit of
     * {@code factionId} recently fought it. A recruit qualifies while flagged
     * {@code VR_Attacker} or while it has recent combat activity.
     */
    private static boolean isAssault(ServerLevel level, net.minecraft.world.entity.LivingEntity e,
                                     String factionId) {
        if (e == null) return false;
        // Players are judged only by whether this faction's recruits are fighting them;
        // VR_Attacker is not consulted for them.
        if (e instanceof Player p) return playerFighting(level, p, factionId);
        // The flag counts for any living entity, not just recruits.
        if (e.getPersistentData().m_128471_("VR_Attacker")) return true;
        if (e instanceof AbstractRecruitEntity r) {
            // The window is 200 ticks, which is 10 seconds at 20 ticks per second.
            return RecruitCombatActivity.recentCombat(r, level.m_46467_(), COMBAT_MEMORY_TICKS);
        }
        return false;
    }

    /**
     * True if a non-worker recruit of {@code factionId} near the player has the
     * player as its recent combat opponent.
     */
    private static boolean playerFighting(ServerLevel level, Player p, String factionId) {
        long now = level.m_46467_();
        UUID id = p.m_20148_();
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        // The box reaches out the full defense radius horizontally but only 24 blocks vertically
        // from the player.
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class,
                p.m_20191_().m_82377_(range, 24.0, range),
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity))) {
            Team t = r.m_5647_();
            // Comparing on factionId keeps team-less recruits from causing a null comparison.
            if (t != null && factionId.equals(t.m_5758_())
                    && id.equals(RecruitCombatActivity.recentOpponent(r, now, COMBAT_MEMORY_TICKS))) {
                return true;
            }
        }
        return false;
    }

    private static boolean inFieldBattle(LivingEntity e) {
        return e != null && e.getPersistentData().m_128471_("VR_Battle");
    }

    /** Live non-creative, non-spectator player, or live non-worker recruit. */
    private static boolean isFactionCombatant(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_213877_()) return false;
        if (e instanceof Player p) {
            return !p.m_7500_() && !p.m_5833_();
        }
        return e instanceof AbstractRecruitEntity && !(e instanceof AbstractWorkerEntity);
    }

    private static boolean inRangeAndAlive(LivingEntity e, BlockPos center, double range2) {
        return e != null && e.m_6084_() && !e.m_213877_() && center.m_123331_(e.m_20183_()) <= range2;
    }

    /**
     * A recruit of another, non-allied faction that is assaulting and is either
     * flagged {@code VR_Attacker} or at war with {@code factionId}.
     */
    private static boolean isHostileTo(ServerLevel level, AbstractRecruitEntity r, String factionId) {
        Team t = r.m_5647_();
        String their = t != null ? t.m_5758_() : null;
        // A recruit without a team has a null faction here, so it never matches this one.
        if (factionId.equals(their)) return false;
        if (FactionTargeting.allied(factionId, their)) return false;
        if (!isAssault(level, r, factionId)) return false;
        // The VR_Attacker flag alone is enough, even without a war between the factions.
        return r.getPersistentData().m_128471_("VR_Attacker") || FactionTargeting.atWar(factionId, their);
    }
}
