package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Periodically reminds faction-less players standing in village territory that the
 * "I would like to join your army" phrase enlists them — posted as a clickable chat
 * component (click to prefill the chat box).
 *
 * <p>The check runs on the server tick every {@link #CHECK_INTERVAL} ticks. A
 * per-player/per-faction cooldown keeps it from nagging.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageJoinHint {

    private VillageJoinHint() {}

    /** Re-check every 40 ticks. */
    private static final int CHECK_INTERVAL = 40;

    /** player UUID → (factionId → last game tick hinted). */
    private static final Map<UUID, Map<String, Long>> LAST_HINT = new ConcurrentHashMap<>();

    /** Forget a player's cooldowns. */
    public static void forget(UUID player) {
        if (player != null) LAST_HINT.remove(player);
    }

    /** Clear all cooldowns. */
    public static void reset() { LAST_HINT.clear(); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.ANNOUNCE_JOIN_HINT.get()) return;
        MinecraftServer server = event.getServer();
        // Taken modulo the server tick count, so the scan runs once every 2 seconds at 20 ticks
        // per second.
        if (server == null || server.m_129921_() % CHECK_INTERVAL != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Caught per player, so one failure does not skip the remaining players this round.
            try { maybeHint(player); } catch (Throwable ignored) {}
        }
    }

    private static void maybeHint(ServerPlayer player) {
        // Faction-less players only, and only where the phrase actually enlists.
        if (!VillageEnlistment.isFactionless(player)) return;
        // Spectators get no hint.
        if (player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        // Only the Overworld is checked.
        if (level.m_46472_() != Level.f_46428_) return;
        // Standing inside a village claim? Then that is the faction to offer.
        String factionId = VillageClaimIntegration.getFactionIdAt(level, player.m_20183_());
        if (factionId == null || factionId.isEmpty()) return;
        RecruitsFaction recruitsFaction = VillageEnlistment.recruitsFactionOf(factionId);
        if (!VillageEnlistment.isJoinable(player, factionId, recruitsFaction)) return;
        // isJoinable already returned false for a null recruitsFaction, so this call must stay
        // after it.
        if (!recruitsFaction.canAddPlayer()) return;

        // The cooldown uses this level's game time, not the server tick count that gates the scan.
        long now = level.m_46467_();
        // onCooldown returns true when the hint may be sent, and in that case it has already
        // recorded now as the last hint.
        if (!onCooldown(player.m_20148_(), factionId, now)) return;
        player.m_213846_(message(player, factionId));
    }

    private static boolean onCooldown(UUID player, String factionId, long now) {
        long ttl = VRConfig.COMMON.JOIN_HINT_COOLDOWN_TICKS.get();
        // Entries live until forget or reset. Cooldowns are per faction, so entering another
        // village's claim can hint at once.
        Map<String, Long> byFaction = LAST_HINT.computeIfAbsent(player, k -> new ConcurrentHashMap<>());
        Long last = byFaction.get(factionId);
        // A tick before `last` means a world/day rewind: treat the cooldown as expired
        // instead of silencing the hint forever (negative delta would survive the TTL test).
        if (last != null && now >= last && now - last <= ttl) return false;
        byFaction.put(factionId, now);
        return true;
    }

    private static MutableComponent message(ServerPlayer player, String factionId) {
        // SUGGEST_COMMAND only puts the phrase into the chat box; the player still has to send it.
        MutableComponent phrase = Component.m_237113_("\"" + VillageEnlistment.PHRASE + "\"")
                .m_130948_(Style.f_131099_
                        .m_131140_(ChatFormatting.YELLOW)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                VillageEnlistment.PHRASE))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click to put the phrase in your chat box"))));
        return Component.m_237113_("\uD83C\uDFF3 [Village] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("You are in the lands of ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(VillageEnlistment.displayName(player, factionId)
                        .m_6881_().m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(", and you belong to no faction. "
                        + "To enlist, stand within " + VillageEnlistment.ENLIST_RADIUS
                        + " blocks of the village center and say ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(phrase)
                .m_7220_(Component.m_237113_(" in chat.").m_130940_(ChatFormatting.GRAY));
    }
}
