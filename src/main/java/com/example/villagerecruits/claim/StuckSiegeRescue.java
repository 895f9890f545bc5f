package com.example.villagerecruits.claim;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.SiegeEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.ClaimUtil;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.scores.Team;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rescues siege fighters that stay inside the claim but never reach the
 * opposing side. Triggered per siege tick: scans the claim for combatants,
 * detects defenders (and tagged attackers) that have not fought an enemy for
 * longer than the configured timeout, and teleports them next to their
 * nearest foe.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StuckSiegeRescue {

    private StuckSiegeRescue() {
    }

    /** Sampling window, in ticks, added to a fighter's stall counter per evaluation. */
    private static final int SAMPLE_INTERVAL = 100;

    /** Radius around the claim centre used to find the village garrison group. */
    private static final double GARRISON_RADIUS = 64.0;

    private static final class State {
        int unreachableTicks;
    }

    private static final WeakHashMap<AbstractRecruitEntity, State> STATES = new WeakHashMap<>();

    public static void reset() {
        STATES.clear();
    }

    @SubscribeEvent
    public static void onSiegeTick(SiegeEvent.Tick event) {
        boolean rescueDefenders = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_RESCUE.get();
        boolean rescueAttackers = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_RESCUE.get();
        if (!rescueDefenders && !rescueAttackers) return;
        RecruitsClaim claim = event.getClaim();
        ServerLevel level = event.getLevel();
        if (claim == null || level == null) return;
        String ownerId = claim.getOwnerFactionStringID();
        if (ownerId == null) return;

        Combatants c = scan(level, claim, ownerId);
        // Without attackers in the claim, highlighting and recall are skipped too, and stall
        // counters keep their value until the next evaluation.
        if (c.attackers.isEmpty()) return;

        long nowTick = level.m_46467_();
        // Once few defenders remain, make them and the owner's vehicles glow.
        highlightLastDefenders(c, level, claim, ownerId);
        // Walk-back: recall defenders that the attack drew away from the claim.
        recallStragglers(level, claim, c, nowTick);

        // Defender rescue: defenders are evaluated against the attackers.
        if (rescueDefenders) {
            Set<UUID> attackerIds = idsOf(c.attackers);
            int timeoutDef = VRConfig.COMMON.SIEGE_STUCK_DEFENDER_TIMEOUT.get();
            for (AbstractRecruitEntity defender : c.defenders) {
                evaluate(level, defender, c.attackers, attackerIds, timeoutDef, nowTick);
            }
        }

        // Attacker rescue: tagged attackers are evaluated against the defenders,
        // or against the defending players when no defending recruits are left.
        if (rescueAttackers && !c.stuckableAttackers.isEmpty()) {
            // With no defending recruits, tagged attackers are sent after the defending players
            // instead.
            List<LivingEntity> defenders = c.defenders.isEmpty()
                    ? c.defendingPlayers                     // player-only defence
                    : new ArrayList<>(c.defenders);
            // Both defender lists are empty here. This is the last step of the tick, so returning
            // skips nothing else.
            if (defenders.isEmpty()) return;
            Set<UUID> defenderIds = idsOf(c.defenders);
            defenderIds.addAll(idsOf(c.defendingPlayers));
            int timeoutAtt = VRConfig.COMMON.SIEGE_STUCK_ATTACKER_TIMEOUT.get();
            for (AbstractRecruitEntity attacker : c.stuckableAttackers) {
                evaluate(level, attacker, defenders, defenderIds, timeoutAtt, nowTick);
            }
        }
    }

    private static void evaluate(ServerLevel level, AbstractRecruitEntity subject,
                                 List<? extends LivingEntity> potentialTargets,
                                 Set<UUID> targetIds, int timeoutTicks, long nowTick) {
        // Entries are keyed weakly by entity, so recruits that are no longer referenced drop out
        // of the map without explicit cleanup.
        State s = STATES.computeIfAbsent(subject, k -> new State());
        // Only a recent fight with a current enemy proves the subject is engaged;
        // merely having a target does not.
        UUID recentTargetId = RecruitCombatActivity.recentOpponent(subject, nowTick, SAMPLE_INTERVAL);
        // A recent fight with someone outside targetIds, such as a third party, does not reset the
        // counter.
        if (recentTargetId != null && targetIds.contains(recentTargetId)) {
            // Recently fought one of the enemies — not stuck.
            s.unreachableTicks = 0;
            return;
        }
        LivingEntity nearest = nearest(subject, potentialTargets);
        // With no candidate target, the counter neither grows nor resets.
        if (nearest == null) return;
        // The counter grows by SAMPLE_INTERVAL per evaluation, not by elapsed ticks. With a
        // timeout of 600, the sixth evaluation in a row without a recent fight triggers the
        // teleport.
        s.unreachableTicks += SAMPLE_INTERVAL;
        if (s.unreachableTicks < timeoutTicks) return;
        // Removing the entry restarts the count from zero after a teleport, so the next rescue
        // needs a full timeout again.
        STATES.remove(subject);
        teleportToEnemy(level, subject, nearest);
    }

    private static void teleportToEnemy(ServerLevel level, AbstractRecruitEntity defender, LivingEntity enemy) {
        BlockPos base = enemy.m_20183_();
        // Picks a random angle around the enemy at radius 2. If no spot is found, the recruit
        // lands on the enemy's own block.
        BlockPos spot = VRSpawn.deploySpotAround(level, base, 2.0, level.f_46441_.m_188500_() * Math.PI * 2.0);
        if (spot == null) spot = base;
        // Adding 0.5 puts the recruit in the middle of the block.
        VRTeleport.hardTeleport(level, defender, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        // Targeting the enemy right away keeps the recruit from wandering off again after the
        // jump.
        defender.m_6710_(enemy);
        if (VillageFactionManager.DEBUG) {
            System.out.println("[VR STUCK-SIEGE] " + defender.m_6302_()
                    + " irraggiungibile → teleport su " + enemy.m_6302_() + " @ " + spot);
        }
    }

    private static LivingEntity nearest(LivingEntity from, List<? extends LivingEntity> list) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            // Squared distance is enough for picking the nearest. When distances are equal, the
            // earlier entry in the list wins.
            double d2 = from.m_20280_(e);
            if (d2 < bestDist) {
                bestDist = d2;
                best = e;
            }
        }
        return best;
    }

    private static Set<UUID> idsOf(List<? extends LivingEntity> list) {
        Set<UUID> out = new HashSet<>();
        for (LivingEntity e : list) out.add(e.m_20148_());
        return out;
    }

    private static final class Combatants {
        final List<LivingEntity> attackers = new ArrayList<>();
        final List<AbstractRecruitEntity> stuckableAttackers = new ArrayList<>();
        final List<AbstractRecruitEntity> defenders = new ArrayList<>();
        final List<LivingEntity> defendingPlayers = new ArrayList<>();
    }

    /**
     * "Last men standing" tell: once the defenders number at or below
     * {@code SIEGE_HIGHLIGHT_BELOW}, every living defender gets a short Glowing
     * effect, and the owner's vehicles around the claim centre are highlighted.
     * The signal is refreshed on the siege tick cadence. {@code 0} disables it;
     * a large value keeps it lit all siege.
     */
    private static void highlightLastDefenders(Combatants c, ServerLevel level, RecruitsClaim claim, String ownerId) {
        if (!VRConfig.COMMON.SIEGE_HIGHLIGHT_LAST_DEFENDERS.get()) return;
        int below = VRConfig.COMMON.SIEGE_HIGHLIGHT_BELOW.get();
        // A value of 0 or less disables the highlight. With a limit of 3, three defenders glow and
        // four do not. A player-only defence never glows.
        if (below <= 0 || c.defenders.isEmpty() || c.defenders.size() > below) return;
        for (AbstractRecruitEntity d : c.defenders) {
            if (d != null && d.m_6084_()) {
                // The glow lasts HIGHLIGHT_TICKS without particles but with an icon. It lapses
                // unless a later siege tick renews it.
                d.m_7292_(new MobEffectInstance(MobEffects.f_19619_, HIGHLIGHT_TICKS, 0, false, false, true));
            }
        }
        // Also highlight the owner's vehicles within the garrison defence radius.
        BlockPos centre = claim.getCenter() == null ? null : claim.getCenter().m_151394_(level.m_5736_());
        if (centre != null) {
            TankManager.highlightVehicles(level, ownerId, centre,
                    VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get(), HIGHLIGHT_TICKS);
        }
    }

    private static final int HIGHLIGHT_TICKS = 60;

    /**
     * Walks defenders back to protect the land under siege: defenders drawn out
     * more than SIEGE_RECALL_STRAGGLER_DISTANCE away are recalled, subject to the
     * SIEGE_RECALL_STRAGGLERS_BELOW setting, via VillageRecallManager.
     */
    private static void recallStragglers(ServerLevel level, RecruitsClaim claim,
                                         Combatants c, long nowTick) {
        if (c.defenders.isEmpty()) return;
        ChunkPos cp = claim.getCenter();
        if (cp == null) return;
        BlockPos centre = new BlockPos(cp.f_45578_ * 16 + 8, 64, cp.f_45579_ * 16 + 8);
        // Walk-back anchor = the village group's patrol centre if one is found near
        // the claim, else the claim centre.
        String faction = claim.getOwnerFactionStringID();
        VillageNPCGroupManager.NPCGroup naGroup =
                faction == null ? null
                        : VillageNPCGroupManager
                                .findVillageGroupNear(level, faction, centre, GARRISON_RADIUS);
        // The anchor falls back to the claim centre when no group is found or the group has no
        // patrol centre.
        BlockPos anchor = naGroup != null && naGroup.patrolCenter != null
                ? naGroup.patrolCenter : centre;
        VillageRecallManager.recallStragglers(level,
                anchor,
                c.defenders,
                VRConfig.COMMON.SIEGE_RECALL_STRAGGLERS_BELOW.get(),
                VRConfig.COMMON.SIEGE_RECALL_STRAGGLER_DISTANCE.get(),
                nowTick,
                SAMPLE_INTERVAL);
    }

    private static Combatants scan(ServerLevel level, RecruitsClaim claim, String ownerId) {
        Combatants c = new Combatants();
        RecruitsFactionManager factions = FactionEvents.recruitsFactionManager;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Without the faction managers, the result is empty and the siege tick stops at the
        // attacker check.
        if (factions == null || diplo == null) return c;
        // Dedupe defenders found both through the garrison group and through the team.
        Set<UUID> defenderIds = new HashSet<>();
        // Defenders first come from the village NPC group near the claim centre, if any.
        ChunkPos cp = claim.getCenter();
        if (cp != null) {
            // Block centre of the claim's centre chunk at a fixed y of 64. Chunk (3, -2) gives
            // (56, 64, -24). This must match the centre in recallStragglers so both look up the
            // same village group.
            BlockPos centre = new BlockPos(cp.f_45578_ * 16 + 8, 64, cp.f_45579_ * 16 + 8);
            VillageNPCGroupManager.NPCGroup naGroup =
                    VillageNPCGroupManager.findVillageGroupNear(level, ownerId, centre, GARRISON_RADIUS);
            if (naGroup != null) {
                for (UUID id : naGroup.members) {
                    // Members whose entity cannot be found in this level are not recruits here and
                    // are skipped.
                    if (level.m_8791_(id) instanceof AbstractRecruitEntity r
                            && isDefending(r) && defenderIds.add(id)) {
                        c.defenders.add(r);
                    }
                }
            }
        }

        for (LivingEntity e : ClaimUtil.getLivingEntitiesInClaim(level, claim, LivingEntity::m_6084_)) {
            if (!isCombatant(e)) continue;
            // Creative and spectator players count for neither side.
            if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) continue;
            Team team = e.m_5647_();
            // Entities without a team belong to no faction and are ignored.
            if (team == null) continue;
            String teamName = team.m_5758_();
            if (teamName.equals(ownerId)) {
                if (e instanceof Player) {
                    c.defendingPlayers.add(e);
                } else if (e instanceof AbstractRecruitEntity r) {
                    if (isDefending(r) && defenderIds.add(r.m_20148_())) c.defenders.add(r);
                }
            } else if (factions.getFactionByStringID(teamName) != null
                    && diplo.getRelation(teamName, ownerId)
                    == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                c.attackers.add(e);
                // Only attackers carrying the VR_Attacker flag are eligible for rescue. The same
                // flag keeps a recruit out of the defenders in isDefending.
                if (e instanceof AbstractRecruitEntity r && r.getPersistentData().m_128471_("VR_Attacker")) {
                    c.stuckableAttackers.add(r);
                }
            }
        }
        return c;
    }

    /** Only combat units — recruits and players. Workers and other mobs are excluded. */
    private static boolean isCombatant(LivingEntity e) {
        if (e instanceof Player) return true;
        return e instanceof AbstractRecruitEntity && !(e instanceof AbstractWorkerEntity);
    }

    /**
     * A defender is a living soldier recruit that is not tagged as an attacker
     * and is not a non-soldier recruit.
     */
    private static boolean isDefending(AbstractRecruitEntity r) {
        if (!r.m_6084_() || r.m_213877_()) return false;
        if (r.getPersistentData().m_128471_("VR_Attacker")) return false;
        return !VillageNPCGroupManager.isNonSoldierRecruit(r);
    }
}
