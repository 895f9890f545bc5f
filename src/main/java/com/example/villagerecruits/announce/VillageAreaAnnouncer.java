/*
 * Each call walks the server's player list, keeps the players standing in the given level, and
 * looks up which faction claims each player's block position. It compares that faction with the
 * one stored for the player in a static map that is shared by every level. Only a change to a
 * non-null faction sends the player a message with the faction's name, coloured by how the
 * player's team relates to it. Stepping onto unclaimed land just drops the stored entry. `reset`
 * empties the map, so the next tick announces every player's current area again.
 */
package com.example.villagerecruits.announce;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageEnlistment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class VillageAreaAnnouncer {
    private VillageAreaAnnouncer() {}

    /** Ticks between area checks (~1 second). */
    public static final int INTERVAL_TICKS = 20;

    /** Last known area id per player, so chatter only fires on an actual change. */
    private static final Map<UUID, String> LAST_AREA = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.VILLAGE_AREA_ANNOUNCE.get()) return;

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            // The player list spans all levels, so players elsewhere are skipped and left to the
            // call for their own level.
            if (player.m_9236_() != level) continue;

            String now = VillageClaimIntegration.getFactionIdAt(level, player.m_20183_());
            String before = LAST_AREA.get(player.m_20148_());
            // Equal ids mean no change, and two nulls count as equal, so staying on wild land does
            // nothing.
            if (Objects.equals(now, before)) continue;

            // Null is removed rather than stored, so walking from faction A into wild land and
            // back into A announces A a second time.
            if (now == null) LAST_AREA.remove(player.m_20148_());
            else LAST_AREA.put(player.m_20148_(), now);

            if (now != null) {
                announce(player, now);
            }
        }
    }

    private static void announce(ServerPlayer player, String factionId) {
        Component name = VillageEnlistment.displayName(player, factionId);
        String viewer = (player.m_5647_() != null) ? player.m_5647_().m_5758_() : null;

        // Tint by relationship: your own faction green, enemies red, allies aqua, neutral yellow.
        ChatFormatting colour = ChatFormatting.YELLOW;
        // Own faction is tested first, so it wins over any war or alliance result. A player with
        // no team skips this test and reaches the war and ally checks with a null viewer.
        if (viewer != null && viewer.equals(factionId)) {
            colour = ChatFormatting.GREEN;
        } else if (FactionTargeting.atWar(viewer, factionId)) {
            colour = ChatFormatting.RED;
        } else if (FactionTargeting.allied(viewer, factionId)) {
            colour = ChatFormatting.AQUA;
        }

        player.m_5661_(
                Component.m_237119_().m_7220_(name).m_130940_(colour),
                true);
    }

    /** Forget tracked areas so re-entering announces again. */
    public static void reset() {
        LAST_AREA.clear();
    }
}
