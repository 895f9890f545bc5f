/*
 * Stages a village attack from launch to deployment. launch records the attack for the pair and
 * locks the defender's center, then warns and recalls the defenders and may keep both centers'
 * chunks loaded. It then either spawns the attack group at once or queues a PendingAssault and
 * sends attacker-faction players a JOIN button. Each tick call resolves queued assaults whose due
 * tick has passed and whose defender count has settled. Resolving spawns the attack group,
 * registers rewards and teleports every joined player and their nearby recruits. The static
 * PENDING map and id counter are shared by launch, join, tick and isPeaceLocked; isPeaceLocked
 * also reads the per-pair last-attack ticks.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageRecallManager;
import com.example.villagerecruits.util.EscortOrders;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

public class AssaultManager {

    /**
     * One queued assault, keyed by id in PENDING. Everything resolve needs to spawn the attack
     * group is captured at launch. joined is filled by join and read by resolve;
     * lastLoadedDefenders is updated by isDefenderReady.
     */
    private static final class PendingAssault {
        final int id;
        /**
         * Taken from attacker.id when queued. join, resolve and isPeaceLocked compare team names
         * against this field.
         */
        final String attackerFactionId;
        final VillageFaction attacker;
        final BlockPos attackerCenter;
        final VillageFaction defender;
        final BlockPos defenderCenter;
        final boolean reinforce;
        /**
         * Passed unchanged to AttackGroupManager; the short launch overload supplies 0.
         */
        final int commandedAmount;
        /**
         * UUIDs of players who pressed JOIN. Being a set, a second press changes nothing and is
         * reported back to the player as a repeat.
         */
        final Set<UUID> joined = new HashSet<>();
        /**
         * Earliest tick at which tick may resolve this assault.
         */
        final long teleportDueTick;
        /** Defender-loaded-recruit count on the previous readiness check; -1 = not sampled yet. */
        int lastLoadedDefenders = -1;
        /** Hard deadline: resolve anyway at this tick, even if the defender count never settles. */
        final long readyDeadlineTick;

        PendingAssault(int id, VillageFaction attacker, BlockPos attackerCenter,
                       VillageFaction defender, BlockPos defenderCenter, boolean reinforce,
                       int commandedAmount, long teleportDueTick) {
            this.id = id;
            this.attackerFactionId = attacker.id;
            this.attacker = attacker;
            this.attackerCenter = attackerCenter;
            this.defender = defender;
            this.defenderCenter = defenderCenter;
            this.reinforce = reinforce;
            this.commandedAmount = commandedAmount;
            this.teleportDueTick = teleportDueTick;
            // Counted from the due tick, not from launch. Example: due at 1000 with a 600-tick
            // timeout, the assault resolves by tick 1600 at the latest.
            this.readyDeadlineTick = teleportDueTick
                    + VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get();
        }

    }

    /**
     * Insertion order matches launch order, so assaults that become ready on the same tick resolve
     * in that order. Ids come from nextId and are not reused.
     */
    private static final Map<Integer, PendingAssault> PENDING = new LinkedHashMap<>();
    private static int nextId = 1;

    /**
     * Keyed by pairKey, so A attacking B and B attacking A share one entry. Entries are
     * overwritten here but never removed.
     */
    private static final Map<String, Long> LAST_ATTACK_TICK = new HashMap<>();
    /**
     * At 20 ticks per second, the rate launch uses to show seconds, this lock lasts three minutes.
     */
    private static final long PEACE_LOCK_TICKS = 3600L;
    /**
     * Extra ticks the attacker staging hold lasts beyond deployment. It is also the length of each
     * hold renewed while waiting for the defender.
     */
    private static final long ATTACKER_STAGING_MARGIN_TICKS = 200L;

    /**
     * Distance by which the one-block box at the defender center is grown on every side when
     * joinSpot looks for deployed attackers.
     */
    private static final double PARTY_SEARCH = 220.0;
    /**
     * Radius used both to place joiners around the attack group and to spread each joiner's
     * recruits around that joiner.
     */
    private static final double JOIN_SPREAD = 5.0;

    private AssaultManager() {
    }

    /**
     * Short form that passes 0 as the commanded soldier count.
     */
    public static void launch(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                              VillageFaction defender, BlockPos defenderCenter, boolean reinforce) {
        launch(level, attacker, attackerCenter, defender, defenderCenter, reinforce, 0);
    }

    /** Full form: also carries the commanded soldier count. */
    public static void launch(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                              VillageFaction defender, BlockPos defenderCenter, boolean reinforce,
                              int commandedAmount) {
        // Any null argument makes launch do nothing: there is no lock, no announcement and no
        // queue entry.
        if (level == null || attacker == null || defender == null || attackerCenter == null || defenderCenter == null) return;

        // The attack is recorded and the center locked before anything is queued, so isPeaceLocked
        // reports true from this tick on even on the immediate-spawn path.
        recordAttack(attacker.id, defender.id, level.m_46467_());
        AttackLockManager.lock(defenderCenter, attacker.id, level.m_46467_());

        VillageAnnouncer.announceAttack(level, attacker.id, defender.id, defenderCenter);

        // Offer the defending faction's players a chance to join the defense
        DefenseManager.announce(level, attacker, attackerCenter, defender, defenderCenter, reinforce, commandedAmount);
        // The defender's garrison is called home to stand round its centre.
        VillageRecallManager.recallToCenter(level, defender.id, defenderCenter);

        boolean offlineLoad = VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get();
        // With joining disabled, the player list is empty, which also removes the join delay from
        // deployDelay.
        boolean joinEnabled = VRConfig.COMMON.ATTACK_PLAYER_JOIN_ENABLED.get();
        List<ServerPlayer> players = joinEnabled
                ? getRealPlayersInFaction(level, attacker.id)
                : Collections.emptyList();

        // With players to invite, deployment waits at least the join delay
        long warmup = offlineLoad ? VRConfig.COMMON.OFFLINE_BATTLE_WARMUP_TICKS.get() : 0;
        // Example: warmup 100 and join delay 600 with players online gives 600. With no players it
        // gives 100, and with loading off and no players it gives 0.
        long deployDelay = players.isEmpty() ? warmup
                : Math.max(warmup, VRConfig.COMMON.ATTACK_JOIN_DELAY_TICKS.get());

        if (offlineLoad) {
            long loadTicks = VRConfig.COMMON.OFFLINE_BATTLE_LOAD_TICKS.get();
            // The defender hold uses its own configured length. The attacker hold is sized to
            // deployment plus margin, for example 600 + 200 = 800 ticks.
            VillageChunkLoader.hold(level, defenderCenter, loadTicks,
                    "battle: village under attack (AssaultManager, by " + attacker.id + ")");
            // Keep the attacker's staging area loaded until a little past deployment
            VillageChunkLoader.hold(level, attackerCenter, deployDelay + ATTACKER_STAGING_MARGIN_TICKS,
                    "battle: attacker staging (AssaultManager, " + attacker.id + " → " + defender.id + ")");
        }

        // Materialise sleeping defenders first so the ready-count covers the whole home team
        VillagePopulationLedger.materializePendingRecruits(level, defender, defenderCenter);

        // Without players to invite, no chat message is sent. A zero or negative warmup spawns the
        // attack group here, so resolve never runs for it: no readiness wait, no reward
        // registration and no teleports.
        if (players.isEmpty()) {
            if (warmup <= 0) {
                AttackGroupManager.createAttackGroup(level, attacker, attackerCenter, defender, defenderCenter, reinforce, commandedAmount);
                return;
            }
            // Otherwise the assault is queued with an empty joined set, so tick still waits out
            // the warmup and the defender readiness check.
            int warmId = nextId++;
            PENDING.put(warmId, new PendingAssault(warmId, attacker, attackerCenter, defender, defenderCenter, reinforce, commandedAmount, level.m_46467_() + warmup));
            return;
        }

        long delay = deployDelay;

        // The id goes into the JOIN button command, so it is put in PENDING before the message is
        // sent.
        int id = nextId++;
        PendingAssault assault = new PendingAssault(id, attacker, attackerCenter, defender, defenderCenter, reinforce, commandedAmount, level.m_46467_() + delay);
        PENDING.put(id, assault);

        // Whole seconds, truncated: 610 ticks show as 30s.
        long seconds = delay / 20L;
        MutableComponent msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your village is assaulting an enemy at ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("[" + defenderCenter.m_123341_() + ", " + defenderCenter.m_123343_() + "]").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(". Your forces deploy in " + seconds + "s. ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(buildJoinButton(id));

        // Only attacker-faction players online at launch get the button; join checks membership
        // again on click.
        for (ServerPlayer p : players) {
            p.m_213846_(msg);
        }
    }

    /**
     * Orders the ids so that both directions give one key: ("b","a") and ("a","b") both become
     * "a|b".
     */
    private static String pairKey(String a, String b) {
        return (a.compareTo(b) <= 0) ? a + "|" + b : b + "|" + a;
    }

    /**
     * Null ids are ignored; a later call for the same pair overwrites the stored tick.
     */
    public static void recordAttack(String attackerId, String defenderId, long gameTime) {
        if (attackerId == null || defenderId == null) return;
        LAST_ATTACK_TICK.put(pairKey(attackerId, defenderId), gameTime);
    }

    /**
     * Peace is locked while an assault between the pair is pending, in either direction,
     * and for a while after their last recorded attack.
     */
    public static boolean isPeaceLocked(String attackerId, String defenderId, long gameTime) {
        if (attackerId == null || defenderId == null) return false;
        // Pending entries are matched in both directions because PendingAssault keeps who attacks
        // whom, unlike the pair key.
        for (PendingAssault pa : PENDING.values()) {
            boolean sameMatch = (pa.attackerFactionId.equals(attackerId) && pa.defender.id.equals(defenderId))
                    || (pa.attackerFactionId.equals(defenderId) && pa.defender.id.equals(attackerId));
            if (sameMatch) return true;
        }
        Long last = LAST_ATTACK_TICK.get(pairKey(attackerId, defenderId));
        // Example: attack recorded at tick 10000. At 13599 the lock holds (3599 < 3600); at 13600
        // it has lifted.
        return last != null && (gameTime - last) < PEACE_LOCK_TICKS;
    }

    /**
     * Level-aware variant: peace is also locked while either side has deployed attackers
     * near one of the other's centers.
     */
    public static boolean isPeaceLocked(ServerLevel level, String attackerId, String defenderId, long gameTime) {
        // The in-memory checks run first; the world scans below run only when those find no lock.
        if (isPeaceLocked(attackerId, defenderId, gameTime)) return true;
        if (level == null) return false;
        return hasDeployedAttackersOn(level, attackerId, defenderId)
                || hasDeployedAttackersOn(level, defenderId, attackerId);
    }

    /**
     * Walks every claimed center of defenderId and stops at the first one with attackers of
     * attackerId nearby. A null or empty center list counts as no attackers.
     */
    private static boolean hasDeployedAttackersOn(ServerLevel level, String attackerId, String defenderId) {
        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, defenderId);
        if (centers == null || centers.isEmpty()) return false;
        for (BlockPos c : centers) {
            if (AttackLockManager.hasAttackersOfFactionNear(level, c, attackerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The click runs /village_join_assault with the id as the player; the id must still be a
     * PENDING key for join to accept it.
     */
    private static MutableComponent buildJoinButton(int id) {
        return Component.m_237113_("[JOIN]")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village_join_assault " + id))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Join the assault — you and your nearby recruits will be teleported")
                        )));
    }

    /**
     * Only records the player. Nothing moves until resolve, which checks presence and faction
     * again.
     */
    public static void join(ServerPlayer player, int id) {
        if (player == null) return;
        PendingAssault assault = PENDING.get(id);
        // The id is missing once tick has resolved and removed the assault, or if it was never
        // issued.
        if (assault == null) {
            player.m_213846_(Component.m_237113_("That assault is no longer available.").m_130940_(ChatFormatting.RED));
            return;
        }

        // Membership is judged by the player's team at click time.
        if (!isPlayerInFaction(player, assault.attackerFactionId)) {
            player.m_213846_(Component.m_237113_("You are not part of the attacking faction.").m_130940_(ChatFormatting.RED));
            return;
        }

        if (assault.joined.add(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("You joined the assault. Stand by for teleport.").m_130940_(ChatFormatting.GREEN));
        } else {
            player.m_213846_(Component.m_237113_("You already joined this assault.").m_130940_(ChatFormatting.YELLOW));
        }
    }

    /**
     * Reward purging runs on every call, before the early return for an empty queue.
     */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        AssaultRewardManager.purge(now);

        if (PENDING.isEmpty()) return;

        Iterator<Map.Entry<Integer, PendingAssault>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            PendingAssault assault = it.next().getValue();
            // The due tick is tested first, so isDefenderReady, which samples counts and renews
            // chunk holds, runs only once the delay is over. Removal goes through the iterator so
            // the map can shrink during the loop.
            if (now >= assault.teleportDueTick && isDefenderReady(level, assault, now)) {
                resolve(level, assault);
                it.remove();
            }
        }
    }

    /**
     * The defender is ready once its center chunk is loaded and the count of loaded defending
     * recruits is the same on two consecutive checks. The deadline resolves the assault anyway.
     */
    private static boolean isDefenderReady(ServerLevel level, PendingAssault assault, long now) {
        long timeout = VRConfig.COMMON.OFFLINE_BATTLE_READY_TIMEOUT_TICKS.get();
        // Tested before the deadline, so with the check disabled the assault resolves at its due
        // tick without touching chunks.
        if (timeout <= 0) return true; // readiness check disabled
        if (now >= assault.readyDeadlineTick) return true;

        // Renewed for only the margin on each call, so the staging hold lapses about 200 ticks
        // after waiting stops.
        if (VRConfig.COMMON.OFFLINE_BATTLE_LOADING_ENABLED.get()) {
            // Keep the attacker's staging area loaded while waiting
            VillageChunkLoader.hold(level, assault.attackerCenter, ATTACKER_STAGING_MARGIN_TICKS,
                    "battle: attacker staging, waiting for defender chunks (AssaultManager, "
                            + assault.attackerFactionId + " → " + assault.defender.id + ")");
        }
        if (!level.m_143340_(assault.defenderCenter)) return false; // defender chunk not loaded yet
        // Pending recruits are materialised again on every check before the count, not only at
        // launch.
        VillagePopulationLedger.materializePendingRecruits(level, assault.defender, assault.defenderCenter);
        int loaded = VRQueries.countLoadedRecruitsAtCenter(level, assault.defender.id, assault.defenderCenter);

        // Ready once the loaded defender count holds steady between two checks
        boolean stable = loaded == assault.lastLoadedDefenders;
        // Example: counts 0, 7, 7 on three checks. The first compares against -1 and the second
        // against 0, so only the third returns true.
        assault.lastLoadedDefenders = loaded;
        return stable;
    }

    /**
     * The attack group is spawned first, so joinSpot's search for tagged attackers runs after it
     * exists.
     */
    private static void resolve(ServerLevel level, PendingAssault assault) {
        AttackGroupManager.createAttackGroup(
                level,
                assault.attacker,
                assault.attackerCenter,
                assault.defender,
                assault.defenderCenter,
                assault.reinforce,
                assault.commandedAmount
        );

        // Register the assault for rewards with the defender count at its start
        int initialDefenders = VRQueries.countRecruitsAtCenter(level, assault.defender.id, assault.defenderCenter);
        // The live joined set is passed on, even when no one joined. The defender count here is
        // the plain count, not the loaded-only count used for readiness.
        AssaultRewardManager.register(assault.defenderCenter, assault.attackerFactionId, assault.joined, initialDefenders, level.m_46467_());

        int radius = VRConfig.COMMON.ATTACK_JOIN_RECRUIT_RADIUS.get();
        // n counts every joined UUID, including players skipped below, so ring slots may be left
        // empty. The floor of 1 keeps total valid when nobody joined.
        int i = 0, n = Math.max(1, assault.joined.size());
        for (UUID uuid : assault.joined) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            // Players who went offline, or are in a different level, are skipped without a message
            // and keep their recruits where they are.
            if (player == null || player.m_9236_() != level) continue;
            if (!isPlayerInFaction(player, assault.attackerFactionId)) continue;

            // Recruits are gathered around the player's position before the player is moved.
            List<AbstractRecruitEntity> recruits = level.m_6443_(
                    AbstractRecruitEntity.class,
                    player.m_20191_().m_82400_(radius),
                    r -> r.m_6084_() && uuid.equals(r.getOwnerUUID())
            );

            // i advances only for players who are actually teleported.
            BlockPos spot = joinSpot(level, assault, i++, n);
            double sx = spot.m_123341_() + 0.5;
            double sy = spot.m_123342_();
            double sz = spot.m_123343_() + 0.5;
            VRTeleport.teleportPlayer(level, player, sx, sy, sz);
            player.m_213846_(Component.m_237113_("To battle! You have been deployed to the assault.").m_130940_(ChatFormatting.GOLD));

            // Slot indices start at 1 for partySpot: 1, 2, 3 and so on.
            int k = 1;
            for (AbstractRecruitEntity r : recruits) {
                BlockPos rs = VRSpawn.partySpot(level, spot, k++, JOIN_SPREAD);
                VRTeleport.hardTeleport(level, r, rs.m_123341_() + 0.5, rs.m_123342_(), rs.m_123343_() + 0.5);
                // Recruits follow their owner after the teleport
                EscortOrders.followAfterTeleport(player, r);
            }
        }
    }

    /** Land next to the attacking group if it is near the target, else on a ring around the defender center. */
    private static BlockPos joinSpot(ServerLevel level, PendingAssault assault, int index, int total) {
        // Averages the positions of live attackers tagged VR_Attacker from the attacking faction
        // inside the search box. Example: attackers at x 10 and x 30 give x 20.
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (AbstractRecruitEntity r : level.m_6443_(
                AbstractRecruitEntity.class,
                new AABB(assault.defenderCenter).m_82400_(PARTY_SEARCH),
                r -> r.m_6084_() && r.getPersistentData().m_128471_("VR_Attacker") && isOfFaction(r, assault.attackerFactionId))) {
            sx += r.m_20185_();
            sy += r.m_20186_();
            sz += r.m_20189_();
            n++;
        }
        // No such attackers: fall back to a 100-block ring around the defender center.
        if (n == 0) return safeSpotNear(level, assault.defenderCenter, index, total);

        BlockPos party = BlockPos.m_274561_(sx / n, sy / n, sz / n);
        // A single joiner gets a random angle. With 4 joiners, indices 0 to 3 give 0, 90, 180 and
        // 270 degrees.
        double angle = total <= 1
                ? level.f_46441_.m_188500_() * Math.PI * 2
                : (Math.PI * 2) * index / total;
        BlockPos spot = VRSpawn.deploySpotAround(level, party, JOIN_SPREAD, angle);
        // If no spot is found around the party, the averaged party position itself is used.
        return spot != null ? spot : party;
    }

    /**
     * Compares team names; a recruit with no team never matches.
     */
    private static boolean isOfFaction(AbstractRecruitEntity r, String factionId) {
        Team t = r.m_5647_();
        return t != null && t.m_5758_().equals(factionId);
    }

    /**
     * Same angle rule as joinSpot, but on a fixed 100-block ring around the given center.
     */
    private static BlockPos safeSpotNear(ServerLevel level, BlockPos center, int index, int total) {
        double baseRadius = 100.0D;
        double angle = (total <= 1)
                ? level.f_46441_.m_188500_() * Math.PI * 2
                : (Math.PI * 2) * index / total;
        return VRSpawn.deploySpotAround(level, center, baseRadius, angle);
    }

    /**
     * Scans all online players and keeps those whose scoreboard name is in the team named
     * factionId. An unknown team yields an empty list.
     */
    private static List<ServerPlayer> getRealPlayersInFaction(ServerLevel level, String factionId) {
        List<ServerPlayer> list = new ArrayList<>();
        Scoreboard scoreboard = level.m_6188_();
        PlayerTeam team = scoreboard.m_83489_(factionId);
        if (team == null) return list;

        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            if (team.m_6809_().contains(p.m_6302_())) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Compares the player's current team name with factionId; a player with no team is never in a
     * faction.
     */
    private static boolean isPlayerInFaction(ServerPlayer player, String factionId) {
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }
}
