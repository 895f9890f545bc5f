package com.example.villagerecruits.announce;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Enemy alerts for a village's faction.
 *
 * When an NPC group detects an enemy, the owning faction's online members in the same level are told about it
 * if they are within ENEMY_ALERT_RADIUS blocks of the enemy, or within ENEMY_ALERT_CENTER_RADIUS blocks of the
 * group's patrol center.
 *
 * <ul>
 *   <li>Per-enemy throttle: a given enemy can re-trigger an alert at most once per ENEMY_ALERT_COOLDOWN_TICKS,
 *       keyed by its UUID.</li>
 *   <li>Players outside both ranges hear nothing.</li>
 * </ul>
 *
 * Alerted enemies also get a Glowing effect for ENEMY_ALERT_GLOW_TICKS, so players can pick them out.
 */
public final class VillageEnemyAlert {
    private VillageEnemyAlert() {}

    /** Per-enemy alert cooldown: enemy UUID -> game time at which that enemy may alert again. */
    private static final Map<UUID, Long> NEXT_ALERT = new HashMap<>();

    public static void onDetected(ServerLevel level, VillageNPCGroupManager.NPCGroup group, LivingEntity enemy) {
        if (level == null || group == null || enemy == null) return;
        if (!VRConfig.COMMON.ANNOUNCE_ENEMY_SPOTTED.get()) return;
        if (!enemy.m_6084_() || enemy.m_213877_()) return;

        // Convoy raiders never raise a spotted alert.
        if (ConvoyRaids.isRaider(enemy)) return;

        // A group id lacking "_center_", or starting with it, yields no faction, and then no alert
        // is sent.
        String factionID = factionOfGroup(group);
        if (factionID == null) return;

        long now = level.m_46467_();
        Long expiry = NEXT_ALERT.get(enemy.m_20148_());
        // The cooldown is checked before scanning players. At now == expiry the enemy may alert
        // again, the same boundary prune uses to drop the entry.
        if (expiry != null && now < expiry) return; // this enemy is still on cooldown

        double radius = VRConfig.COMMON.ENEMY_ALERT_RADIUS.get();
        // Distances are compared squared so no square root is taken per player; a radius of 32
        // gives 1024.
        double radiusSq = radius * radius;
        double centerRadius = VRConfig.COMMON.ENEMY_ALERT_CENTER_RADIUS.get();
        double centerRadiusSq = centerRadius * centerRadius;
        BlockPos center = group.patrolCenter;

        boolean nearPlayer = false;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            Team team = player.m_5647_();
            // Only members of the owning faction's team who are in this same level are considered.
            if (team == null || !factionID.equals(team.m_5758_()) || player.m_9236_() != level) continue;
            // Fire on either trigger: near the enemy, or near the village center.
            boolean atRiskNearby = player.m_20280_(enemy) <= radiusSq;
            // A center radius of 0 or less turns the center trigger off. The 0.5 offsets measure
            // from the middle of the block, so a patrol center of (10, 64, -3) becomes (10.5,
            // 64.5, -2.5).
            boolean atRiskAtCenter = centerRadius > 0.0 && center != null
                    && player.m_20275_(center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5) <= centerRadiusSq;
            if (!atRiskNearby && !atRiskAtCenter) continue;
            // Every qualifying member gets a message, but the enemy's cooldown below is set only
            // once for the whole sighting.
            player.m_213846_(line(level, enemy, player));
            nearPlayer = true;
        }
        // No faction member was in range: leave the enemy unmarked, so it alerts when someone does come close.
        if (!nearPlayer) return;
        // The cooldown is recorded only after at least one member was told.
        NEXT_ALERT.put(enemy.m_20148_(), now + VRConfig.COMMON.ENEMY_ALERT_COOLDOWN_TICKS.get());

        // Prune expired entries so the map cannot grow without bound.
        prune(now);
        // Mark the enemy with a brief Glowing outline so it stands out.
        int glowTicks = VRConfig.COMMON.ENEMY_ALERT_GLOW_TICKS.get();
        if (glowTicks > 0) {
            // Amplifier 0; the three flags follow MobEffectInstance's ambient, particles and icon
            // order.
            enemy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, glowTicks, 0, false, false, true));
        }
    }

    private static MutableComponent line(ServerLevel level, LivingEntity enemy, ServerPlayer player) {
        BlockPos at = enemy.m_20183_();
        // Rounded to the nearest block: a squared distance of 200 gives about 14.14, shown as 14.
        int dist = (int) Math.round(Math.sqrt(player.m_20280_(enemy)));

        MutableComponent msg = Component.m_237113_("\u26A0 [Village Watch] ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("Enemy spotted: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(enemy.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE));

        // Name the enemy's faction too when it has one.
        String enemyFaction = (enemy.m_5647_() != null) ? enemy.m_5647_().m_5758_() : null;
        if (enemyFaction != null) {
            msg.m_7220_(Component.m_237113_(" of ").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(factionDisplayName(level, enemyFaction).m_6881_().m_130940_(ChatFormatting.WHITE));
        }

        msg.m_7220_(Component.m_237113_(" at ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("[" + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_() + "]")
                        .m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" (~" + dist + " blocks away)").m_130940_(ChatFormatting.GRAY));
        return msg;
    }

    /** The owning faction's team id: everything before the "_center_" marker in the group id. */
    private static String factionOfGroup(VillageNPCGroupManager.NPCGroup group) {
        if (group.groupID == null) return null;
        int i = group.groupID.indexOf("_center_");
        // i > 0 rejects an empty faction id. Only the first marker counts: "oak_center_3" gives
        // "oak", and "a_center_b_center_1" gives "a".
        return i > 0 ? group.groupID.substring(0, i) : null;
    }

    /** Human label for a faction team: the team's display name, falling back to the id. */
    private static Component factionDisplayName(ServerLevel level, String factionID) {
        PlayerTeam team = level.m_6188_().m_83489_(factionID);
        // A faction with no matching team shows its raw id as plain text.
        return team != null ? team.m_83364_() : Component.m_237113_(factionID);
    }

    /** Drop cooldown entries whose expiry has passed so the map cannot grow without bound. */
    private static void prune(long now) {
        Iterator<Map.Entry<UUID, Long>> it = NEXT_ALERT.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) it.remove();
        }
    }

    /** Forget all cooldowns. */
    public static void reset() {
        NEXT_ALERT.clear();
    }
}
