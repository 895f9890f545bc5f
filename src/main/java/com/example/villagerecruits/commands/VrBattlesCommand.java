package com.example.villagerecruits.commands;

import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.battles.PendingBattle;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrbattles} - field battles for players.
 *
 * <ul>
 *   <li><b>{@code /vrbattles}</b> - list the battles under way, the siege gate and the battle
 *       readiness of nearby villages.</li>
 *   <li><b>{@code /vrbattles join}</b> - step onto your own faction's side of the nearest
 *       battle it is fighting.</li>
 *   <li><b>{@code /vrbattles force}</b> - operator: arrange a battle between the nearest village
 *       and the nearest village at war with it, clearing the pair's cooldown.</li>
 * </ul>
 */
public final class VrBattlesCommand {

    private VrBattlesCommand() {}

    /** How far out from the battle site a joiner lands when their side has nobody left. */
    private static final double ARRIVAL_OFFSET = 24.0;
    /** Radius around the side's centre in which a joiner is placed. */
    private static final double JOIN_SPREAD = 5.0;

    /**
     * The bare command and join are open to everyone, and only the force branch carries a
     * permission check. Force with no kind given is a skirmish.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("vrbattles")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82127_("join").executes(ctx -> join(ctx.getSource())))
                .then(Commands.m_82127_("force").requires(s -> s.m_6761_(2))
                    .executes(ctx -> force(ctx.getSource(), BattleKind.SKIRMISH))
                    .then(Commands.m_82127_("skirmish")
                        .executes(ctx -> force(ctx.getSource(), BattleKind.SKIRMISH)))
                    .then(Commands.m_82127_("battlefield")
                        .executes(ctx -> force(ctx.getSource(), BattleKind.BATTLEFIELD)))));
    }

    /** Arrange a fight between the nearest village and its nearest enemy and say where it is happening. */
    private static int force(CommandSourceStack src, BattleKind kind) {
        ServerLevel level = src.m_81372_();
        BlockPos hereBp = BlockPos.m_274446_(src.m_81371_());

        if (!VRConfig.COMMON.BATTLES_ENABLED.get()) {
            src.m_81352_(Component.m_237113_("Field battles are disabled (military.toml -> [battles] battlesEnabled)."));
            return 0;
        }

        // The attacker is the village nearest to where the command is run.
        VillageFaction attacker = null;
        BlockPos attackerCenter = null;
        // Starting at Double.MAX_VALUE lets the first centre seen win, so attacker stays null only
        // when no faction has any centre at all.
        double bestSq = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                double d = c.m_123331_(hereBp);
                if (d < bestSq) { bestSq = d; attacker = f; attackerCenter = c; }
            }
        }
        // Past this check attackerCenter is set whenever attacker is, and the defender search
        // measures from it.
        if (attacker == null) {
            src.m_81352_(Component.m_237113_("There is no village anywhere to fight from."));
            return 0;
        }

        // The enemy must lie within the attack radius of the attacker's centre.
        double radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // The distances below are squared, so the radius is squared once to compare against them.
        // A radius of 64 gives 4096.
        double radiusSq = radius * radius;

        VillageFaction defender = null;
        BlockPos defenderCenter = null;
        double bestDefSq = Double.MAX_VALUE;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // Skipped by id, so the attacker's own other centres are never picked as its enemy.
            if (f.id.equals(attacker.id)) continue;
            if (!FactionTargeting.atWar(attacker.id, f.id)) continue;
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                double d = c.m_123331_(attackerCenter);
                // A centre exactly on the radius still counts; only one beyond it is skipped.
                if (d > radiusSq) continue;
                if (d < bestDefSq) { bestDefSq = d; defender = f; defenderCenter = c; }
            }
        }
        String attName = Contract.factionDisplay(level, attacker.id);
        if (defender == null) {
            src.m_81352_(Component.m_237113_(attName + " is not at war with any village within " + (int) radius
                + " blocks. Field battles are only fought between factions at war."));
            return 0;
        }

        // A forced battle ignores the pair's cooldown.
        BattleData.setCooldown(attacker.id, defender.id, 0L);

        // The cooldown cleared above stays cleared even when start returns null and nothing is
        // arranged.
        Battle b = BattleManager.start(level, kind, attacker, attackerCenter, defender, defenderCenter);
        String defName = Contract.factionDisplay(level, defender.id);
        if (b == null) {
            src.m_81352_(Component.m_237113_("Could not arrange a " + kind.key() + " between "
                + attName + " and " + defName + ". Either the ground between them is all claimed, or one of"
                + " them cannot spare battles.minTroops soldiers on top of attack.minGarrison right now."
                + " Note that only LOADED soldiers can march: stand near both villages, or let the AI"
                + " arrange it, which wakes them first."));
            return 0;
        }
        // Only x and z are shown; the site's height is left out.
        String site = "[" + b.site.m_123341_() + ", " + b.site.m_123343_() + "]";
        src.m_288197_(() -> Component.m_237113_("Arranged a " + kind.key() + ": " + attName + " vs "
            + defName + " at " + site + ".").m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int list(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        // The early return happens only when both lists are empty. Finished battles still held in
        // ACTIVE prevent it, so the gate and readiness lines then follow with no battle lines.
        if (BattleData.ACTIVE.isEmpty() && BattleData.PENDING.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No battles are being fought.").m_130940_(ChatFormatting.GRAY), false);
            return 1;
        }
        long now = level.m_46467_();
        // Battles still staging are listed apart from those being fought.
        for (PendingBattle p : BattleData.PENDING) {
            String att = Contract.factionDisplay(level, p.attackerFactionId);
            String def = Contract.factionDisplay(level, p.defenderFactionId);
            // Clamped at 0 so an overdue battle shows 0s, then divided by 20 ticks per second with
            // truncation: 130 ticks left shows 6s.
            long secs = Math.max(0, p.readyAt - now) / 20L;
            src.m_288197_(() -> Component.m_237113_("  " + p.kind.key() + " (staging): ")
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(att + " vs " + def).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  waking the villages, " + secs + "s").m_130940_(ChatFormatting.DARK_GRAY)), false);
        }
        for (Battle b : BattleData.ACTIVE) {
            // Finished battles may still sit in ACTIVE; they are left out of the list.
            if (b.isOver()) continue;
            String att = Contract.factionDisplay(level, b.attackerFactionId);
            String def = Contract.factionDisplay(level, b.defenderFactionId);
            src.m_288197_(() -> Component.m_237113_("  " + b.kind.key() + ": ").m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_(att + " vs " + def).m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_("  [" + b.site.m_123341_() + ", " + b.site.m_123343_() + "]  "
                    + b.attackersAlive + "/" + b.attackerStart + " vs "
                    + b.defendersAlive + "/" + b.defenderStart).m_130940_(ChatFormatting.DARK_GRAY)), false);
        }

        // Whether a won field battle is required before a siege, and which villages are open to siege.
        boolean gate = VRConfig.COMMON.BATTLE_REQUIRE_BEFORE_SIEGE.get();
        src.m_288197_(() -> Component.m_237113_("Siege gate: ").m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(gate ? "ON \u2014 a field battle must be won before a siege"
                                           : "OFF \u2014 battles are optional, sieges may start freely")
                .m_130940_(gate ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)), false);
        // The list of villages open to siege is printed only while the gate is on.
        if (gate) {
            List<String> auth = BattleData.authSummary(now);
            if (auth.isEmpty()) {
                src.m_288197_(() -> Component.m_237113_("  no village is currently open to siege")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
            } else {
                for (String authEntry : auth) {
                    src.m_288197_(() -> Component.m_237113_("  may besiege: " + authEntry)
                        .m_130940_(ChatFormatting.DARK_GRAY), false);
                }
            }
        }

        // Battle readiness of every village centre within 400 blocks.
        BlockPos hereBp = BlockPos.m_274446_(src.m_81371_());
        boolean any = false;
        for (Map.Entry<String, VillageNPCGroupManager.NPCGroup> e : VillageNPCGroupManager.getAllGroups(level).entrySet()) {
            BlockPos c = e.getValue().patrolCenter;
            // A group without a patrol centre, or more than 400 blocks away (compared squared,
            // 160000), is skipped.
            if (c == null || c.m_123331_(hereBp) > (double) 400 * 400) continue;
            // the faction id is the part of the group id before "_center_"
            String gid = e.getValue().groupID;
            if (gid == null) continue;
            // lastIndexOf takes the last marker, so "oak_center_2" gives faction "oak". A missing
            // marker, or one at the very start (cut <= 0), leaves no faction id and the group is
            // skipped.
            int cut = gid.lastIndexOf("_center_");
            if (cut <= 0) continue;
            String fid = gid.substring(0, cut);
            // The heading is printed once, before the first qualifying centre. With none in range,
            // nothing is printed at all.
            if (!any) {
                src.m_288197_(() -> Component.m_237113_("Battle readiness nearby:").m_130940_(ChatFormatting.GRAY), false);
                any = true;
            }
            String line = "  " + Contract.factionDisplay(level, fid) + " @ " + c.m_123341_() + "," + c.m_123343_()
                + ": " + BattleManager.describeBattleReadiness(level, fid, c);
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    private static int join(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("Only a player can join a battle."));
            return 0;
        }
        // Battles are fought in the overworld, whatever dimension the player is in.
        ServerLevel level = player.m_20194_().m_129783_();
        // mine is matched against faction ids below. When it is null, the player is refused before
        // any battle is looked at.
        String mine = player.m_5647_() != null ? player.m_5647_().m_5758_() : null;
        if (mine == null) {
            src.m_81352_(Component.m_237113_("You belong to no faction. Nobody is going to carry you into"
                + " their war - walk there yourself if you want a part in it."));
            return 0;
        }

        // The nearest battle the player's own faction is fighting.
        Battle best = null;
        double bestSq = Double.MAX_VALUE;
        for (Battle b : BattleData.ACTIVE) {
            if (b.isOver()) continue;
            // Battles where the player's faction is on neither side are skipped. The nearest of
            // the rest is chosen by squared distance from its site.
            if (!mine.equals(b.attackerFactionId) && !mine.equals(b.defenderFactionId)) continue;
            double d = b.site.m_123331_(player.m_20183_());
            if (d < bestSq) { bestSq = d; best = b; }
        }
        if (best == null) {
            src.m_81352_(Component.m_237113_("Your faction is not fighting a battle right now."));
            return 0;
        }

        // Land among the living troops of the player's side.
        boolean attacking = mine.equals(best.attackerFactionId);
        BlockPos to = sideCentre(level, attacking ? best.attackers : best.defenders);
        if (to == null) {
            // Nobody left on that side: arrive at the edge of the site, on the side facing the
            // player's own village centre, on standable ground.
            BlockPos from = attacking ? best.attackerCenter : best.defenderCenter;
            BlockPos arrival = approach(best.site, from);
            // approach keeps the site's height, so the surface height of the arrival column is
            // looked up instead.
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, arrival.m_123341_(), arrival.m_123343_());
            BlockPos ground = VRSpawn.landSpotNear(level, arrival.m_123341_(), surfaceY, arrival.m_123343_());
            // When no landing spot is found near the surface, the first clear space at or above it
            // is used, so to is set on both paths.
            to = ground != null ? ground
                : VRSpawn.firstBodyClearAtOrAbove(level, arrival.m_123341_(), surfaceY, arrival.m_123343_());
        }
        // Adding 0.5 puts the player in the middle of the block rather than on its corner.
        VRTeleport.teleportPlayer(level, player, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5);

        // best is reassigned in the loop above, so the lambda needs this final copy.
        Battle joined = best;
        src.m_288197_(() -> Component.m_237113_("You join the " + joined.kind.key() + " against "
            + Contract.factionDisplay(level, mine.equals(joined.attackerFactionId)
            ? joined.defenderFactionId : joined.attackerFactionId) + ".")
            .m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    /** A spot near the average position of one side's living troops - or null if none are alive, in
     *  which case {@link #approach} is used instead. */
    private static BlockPos sideCentre(ServerLevel level, List<UUID> side) {
        double sx = 0, sy = 0, sz = 0; int n = 0;
        for (UUID id : side) {
            // A lookup that finds nothing fails the instanceof test. Missing and dead troops are
            // thus left out of both the sums and the count.
            if (level.m_8791_(id) instanceof LivingEntity e && e.m_6084_()) {
                sx += e.m_20185_(); sy += e.m_20186_(); sz += e.m_20189_(); n++;
            }
        }
        // Guards the division below. With no living troop, the caller falls back to approach.
        if (n == 0) return null;
        BlockPos mid = BlockPos.m_274561_(sx / n, sy / n, sz / n);
        // A free spot at a random angle around the mean; the mean itself if none is found.
        BlockPos spot = VRSpawn.deploySpotAround(
            level, mid, JOIN_SPREAD, level.f_46441_.m_188500_() * Math.PI * 2);
        return spot != null ? spot : mid;
    }

    /** A point {@link #ARRIVAL_OFFSET} blocks out from the site, in the direction of {@code from}. */
    private static BlockPos approach(BlockPos site, BlockPos from) {
        double dx = from.m_123341_() - site.m_123341_(), dz = from.m_123343_() - site.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Coordinates are whole numbers, so len is either 0, when from and site share x and z, or
        // at least 1.
        if (len < 1) return site; // no direction to go out in
        // Example: a site at x 0, z 0 and from at x 30, z 40 give len 50. The arrival is at x 14,
        // z 19 (14.4 and 19.2 rounded), 24 blocks out, and the height stays the site's.
        return new BlockPos(site.m_123341_() + (int) Math.round(dx / len * ARRIVAL_OFFSET), site.m_123342_(),
            site.m_123343_() + (int) Math.round(dz / len * ARRIVAL_OFFSET));
    }
}
