/*
 * Gives defending-faction players a time-limited offer to join the defense of an attacked village.
 * announce sends each online defender a message with an estimated attacker count, the current
 * defender count and a DEFEND button, and queues a PendingDefense under a fresh id. join, reached
 * with that id, checks the offer and the player's team and then teleports the player and their
 * nearby owned recruits straight to the village. tick drops offers whose window has passed.
 * Joining does not use up an offer, so any number of players may use one until it expires.
 */
package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.EscortOrders;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Defense signup for the DEFENDING side.
 *
 * When an assault is launched, players of the defending faction get a message with the
 * attacker and defender counts and a button. Pressing it while the offer is open teleports
 * the player and their nearby recruits to the village.
 */
public class DefenseManager {

    /** Search radius around the village center for the defending village group. */
    private static final double LOCAL_RADIUS = 120.0;

    /**
     * One open offer. dimension is set right after construction in announce, so deploy can
     * teleport into the defended level even when the player clicks from another one.
     */
    private static final class PendingDefense {
        final int id;
        final String defenderFactionId;
        final BlockPos defenderCenter;
        final long expireTick;
        ResourceKey<Level> dimension;

        PendingDefense(int id, String defenderFactionId, BlockPos defenderCenter, long expireTick) {
            this.id = id;
            this.defenderFactionId = defenderFactionId;
            this.defenderCenter = defenderCenter;
            this.expireTick = expireTick;
        }
    }

    /**
     * Offers by id, in insertion order. Entries leave only through tick's expiry sweep.
     */
    private static final Map<Integer, PendingDefense> PENDING = new LinkedHashMap<>();
    private static int nextId = 1;

    /**
     * Spacing radius for recruits around the arrival spot.
     */
    private static final double ESCORT_SPREAD = 4.0;

    private DefenseManager() {
    }

    /**
     * The attacker arguments feed only the estimate shown in the message; this method changes
     * nothing about the attack itself.
     */
    public static void announce(ServerLevel level, VillageFaction attacker, BlockPos attackerCenter,
                                VillageFaction defender, BlockPos defenderCenter, boolean reinforce,
                                int commandedAmount) {
        // A null argument or the disabled feature skips the offer entirely, so no id is used.
        if (level == null || attacker == null || defender == null || attackerCenter == null || defenderCenter == null) return;
        if (!VRConfig.COMMON.DEFENSE_PLAYER_JOIN_ENABLED.get()) return;

        // No real players on the defending side → nobody to warn
        List<ServerPlayer> players = getRealPlayersInFaction(level, defender.id);
        if (players.isEmpty()) return;

        // The defender figure is the member count of the village group found near the center,
        // after pruning. The attacker figure is an estimate, hence the ~ in the message.
        VillageNPCGroupManager.NPCGroup defGroup = VillageNPCGroupManager.findVillageGroupNear(level, defender.id, defenderCenter, LOCAL_RADIUS);
        int attackers = AttackGroupManager.estimateAttackerCount(level, attacker, attackerCenter, reinforce, commandedAmount);
        int defenders = VillageNPCGroupManager.pruneAndCountMembers(level, defGroup);

        // Example: a 1200-tick window expires 1200 ticks after announce and is shown as 60s.
        long window = VRConfig.COMMON.DEFENSE_JOIN_WINDOW_TICKS.get();
        int id = nextId++;
        PendingDefense pending = new PendingDefense(id, defender.id, defenderCenter, level.m_46467_() + window);
        // Records the level the village is in; deploy later looks this level up on the server.
        pending.dimension = level.m_46472_();
        PENDING.put(id, pending);

        long seconds = window / 20L;
        MutableComponent msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your village at ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("[" + defenderCenter.m_123341_() + ", " + defenderCenter.m_123343_() + "]").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" is under attack! ").m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_("Attackers: ~" + attackers).m_130940_(ChatFormatting.RED))
                .m_7220_(Component.m_237113_(" vs ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("Defenders: " + defenders).m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(". You can join the defense for " + seconds + "s. ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(buildDefendButton(id, attackers, defenders));

        for (ServerPlayer p : players) {
            p.m_213846_(msg);
        }
    }

    /**
     * Both counts are fixed into the hover text when the message is sent and are never refreshed.
     */
    private static MutableComponent buildDefendButton(int id, int attackers, int defenders) {
        return Component.m_237113_("[DEFEND]")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/village_join_defense " + id))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237113_("Defend your village — you and your nearby recruits will be teleported there\n"
                                        + "Incoming attackers: ~" + attackers + "  |  Your defenders: " + defenders)
                        )));
    }

    /**
     * A valid click deploys the player at once; the offer stays open for others.
     */
    public static void join(ServerPlayer player, int id) {
        if (player == null) return;
        PendingDefense defense = PENDING.get(id);
        if (defense == null) {
            player.m_213846_(Component.m_237113_("That defense is no longer available.").m_130940_(ChatFormatting.RED));
            return;
        }
        // A player who is not in a server level gets no reply at all.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Membership is judged by the player's team at click time, not by who got the message.
        if (!isPlayerInFaction(player, defense.defenderFactionId)) {
            player.m_213846_(Component.m_237113_("You are not part of the defending faction.").m_130940_(ChatFormatting.RED));
            return;
        }

        // Unlike an assault, the defender is deployed right away on pressing the button
        deploy(level, player, defense);
    }

    /** Move the player and their nearby recruits to the defended village. */
    private static void deploy(ServerLevel level, ServerPlayer player, PendingDefense defense) {
        // target is the defended level. Recruits are searched in the player's current level,
        // because they stand around the player.
        ServerLevel target = level.m_7654_().m_129880_(defense.dimension);
        int radius = VRConfig.COMMON.DEFENSE_JOIN_RECRUIT_RADIUS.get();
        UUID uuid = player.m_20148_();
        List<AbstractRecruitEntity> recruits = level.m_6443_(
                AbstractRecruitEntity.class,
                player.m_20191_().m_82400_(radius),
                r -> r.m_6084_() && uuid.equals(r.getOwnerUUID())
        );

        // The arrival spot and every recruit slot are worked out in the target level.
        BlockPos spot = safeSpotNear(target, defense.defenderCenter);
        double sx = spot.m_123341_() + 0.5;
        double sy = spot.m_123342_();
        double sz = spot.m_123343_() + 0.5;
        VRTeleport.teleportPlayer(target, player, sx, sy, sz);
        player.m_213846_(Component.m_237113_("To arms! You have been deployed to defend your village.").m_130940_(ChatFormatting.GOLD));

        // Slot indices start at 1 for partySpot.
        int i = 1;
        for (AbstractRecruitEntity r : recruits) {
            BlockPos rs = VRSpawn.partySpot(target, spot, i++, ESCORT_SPREAD);
            VRTeleport.hardTeleport(target, r, rs.m_123341_() + 0.5, rs.m_123342_(), rs.m_123343_() + 0.5);
            EscortOrders.followAfterTeleport(player, r);
        }
    }

    /**
     * Only removes expired offers. Pressing the button after expiry gets the "no longer available"
     * reply from join.
     */
    public static void tick(ServerLevel level) {
        if (PENDING.isEmpty()) return;

        long now = level.m_46467_();
        Iterator<Map.Entry<Integer, PendingDefense>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            PendingDefense defense = it.next().getValue();
            if (now >= defense.expireTick) {
                it.remove();
            }
        }
    }

    /**
     * The arrival spot is chosen entirely by VRSpawn.villageArrivalSpot.
     */
    private static BlockPos safeSpotNear(ServerLevel level, BlockPos center) {
        return VRSpawn.villageArrivalSpot(level, center);
    }

    /**
     * Scans all online players and keeps those whose scoreboard name is in the team named
     * factionId. An unknown team yields an empty list, which makes announce stop.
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
     * Compares the player's current team name with factionId; a player with no team never passes.
     */
    private static boolean isPlayerInFaction(ServerPlayer player, String factionId) {
        return player.m_5647_() != null && factionId.equals(player.m_5647_().m_5758_());
    }
}
