package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.talhanation.workers.entities.BuilderEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Short hint messages for a player near a village of their own faction:
 *
 * <ul>
 *   <li><b>Leader hint</b> — once per village; points them at the leader.</li>
 *   <li><b>Builder hint</b> — once per village, for the leader of a player faction whose village has a
 *       builder; explains that the builder can be told to build / stop building.</li>
 *   <li><b>Command hint</b> — once, for the leader of a player faction; points at the Command button.</li>
 * </ul>
 *
 * <p>It only sends messages; the hints are toggled in {@link VRConfig}.</p>
 *
 * <p>State is kept per player (UUID) and dropped on logout; {@link #reset()} clears all of it.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageLeaderHints {

    private VillageLeaderHints() {}

    /** Radius (blocks) within which a visit to a village triggers the hints. */
    private static final double NEAR_RADIUS = 64.0;
    /**
     * Squared so distances can be compared without a square root: 64 × 64 = 4096.
     */
    private static final double NEAR_RADIUS_SQ = NEAR_RADIUS * NEAR_RADIUS;

    /** Radius around the village center searched for builders. */
    private static final double BUILDER_SCAN_RADIUS = 64.0;

    // player UUID → set of village center keys they've already been shown each hint for.
    private static final Map<UUID, Set<Long>> LEADER_SHOWN = new HashMap<>();
    private static final Map<UUID, Set<Long>> BUILDER_SHOWN = new HashMap<>();
    // The command hint is faction-wide, so it fires at most once per player — not per village like the two above.
    private static final Set<UUID> COMMAND_SHOWN = new HashSet<>();

    /** Drop a player's shown-hint history. */
    public static void forget(UUID player) {
        if (player == null) return;
        // A player who logs back in gets every hint again.
        LEADER_SHOWN.remove(player);
        BUILDER_SHOWN.remove(player);
        COMMAND_SHOWN.remove(player);
    }

    /** Clears all shown-hint state. */
    public static void reset() {
        LEADER_SHOWN.clear();
        BUILDER_SHOWN.clear();
        COMMAND_SHOWN.clear();
    }

    /** A player who logs out gets their hint history dropped. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Cheap: check once a second, not every tick.
        if (event.player.f_19797_ % 20 != 0) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Spectators get no hints.
        if (player.m_5833_()) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        boolean wantLeader  = VRConfig.COMMON.ANNOUNCE_LEADER_HINT.get();
        boolean wantBuilder = VRConfig.COMMON.ANNOUNCE_BUILDER_HINT.get();
        boolean wantCommand = VRConfig.COMMON.ANNOUNCE_COMMAND_HINT.get();
        if (!wantLeader && !wantBuilder && !wantCommand) return;

        // The player's OWN faction — hints are only for villages they belong to, never an enemy village.
        VillageFaction faction = VillageFactionManager.getFactionForPlayer(player);
        if (faction == null) return;

        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, player.m_20183_());
        if (center == null) return;
        // The distance is squared, so it is compared against NEAR_RADIUS_SQ rather than
        // NEAR_RADIUS.
        if (center.m_123331_(player.m_20183_()) > NEAR_RADIUS_SQ) return;

        // Hints are keyed by the nearest center, so each village of the faction can show its own
        // leader and builder hint once.
        long villageKey = VillageFaction.centerKey(center);
        UUID id = player.m_20148_();

        try {
            // LEADER hint — not yet shown to this player for this village.
            if (wantLeader && markOnce(LEADER_SHOWN, id, villageKey)) {
                player.m_213846_(leaderHintMsg(player, faction.id));
            }

            // BUILDER hint — only the leader of a player faction, and only for a village that has a builder.
            if (wantBuilder && PlayerBuildConsent.isPlayerFaction(faction.id)
                    && LeaderInteractionManager.isFactionLeader(player, faction.id)) {
                // alreadyShown is tested before the entity scan so the scan stops once the hint
                // has been given. The village is marked only after a builder is found, so a
                // village without one is re-scanned at every check.
                if (!alreadyShown(BUILDER_SHOWN, id, villageKey)) {
                    if (hasVillageBuilder(level, faction, center) && markOnce(BUILDER_SHOWN, id, villageKey)) {
                        player.m_213846_(builderHintMsg());
                    }
                }
            }

            // COMMAND hint — once per player (not per village), for the leader of a player faction.
            if (wantCommand && !COMMAND_SHOWN.contains(id)
                    && PlayerBuildConsent.isPlayerFaction(faction.id)
                    && LeaderInteractionManager.isFactionLeader(player, faction.id)) {
                // add returns false if the id is already present, so the message cannot be sent
                // twice.
                if (COMMAND_SHOWN.add(id)) {
                    player.m_213846_(commandHintMsg());
                }
            }
        } catch (Throwable t) {
            // Must never break the tick — a hint that throws is silently skipped.
        }
    }

    /** @return true if this (player, village) pair wasn't shown before and has now been marked shown. */
    private static boolean markOnce(Map<UUID, Set<Long>> shown,
                                             UUID player, long villageKey) {
        // Creates the player's set on first use and returns whether the key was newly added.
        return shown.computeIfAbsent(player, k -> new HashSet<>()).add(villageKey);
    }

    private static boolean alreadyShown(Map<UUID, Set<Long>> shown,
                                                 UUID player, long villageKey) {
        Set<Long> s = shown.get(player);
        return s != null && s.contains(villageKey);
    }

    /** True if at least one live, village-owned (non-repairman) builder of the faction stands near the center. */
    private static boolean hasVillageBuilder(ServerLevel level, VillageFaction faction, BlockPos center) {
        // The box is the center block grown by 64 in every direction, including vertically, so it
        // is about 129 blocks on each side.
        AABB box = new AABB(center).m_82400_(BUILDER_SCAN_RADIUS);
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, box)) {
            if (b.m_213877_() || !b.m_6084_()) continue;
            if (VillageRepairManager.isRepairman(b)) continue; // a repair crew isn't the village's builder
            // Builders owned by real players never count; only builders with the FAKE_OWNER owner
            // are the village's.
            if (!VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())) continue;
            Team t = b.m_5647_();
            // A builder with no team, or on another faction's team, is skipped.
            if (t != null && faction.id.equals(t.m_5758_())) return true;
        }
        return false;
    }

    private static MutableComponent leaderHintMsg(ServerPlayer player, String factionId) {
        MutableComponent name = VillageEnlistment.displayName(player, factionId).m_6881_()
                .m_130940_(ChatFormatting.WHITE);
        return Component.m_237113_("🏳 [Village] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("You are near ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(name)
                .m_7220_(Component.m_237113_(". Try right-clicking the ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("leader").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" to talk to them.").m_130940_(ChatFormatting.GRAY));
    }

    private static MutableComponent builderHintMsg() {
        return Component.m_237113_("🔨 [Village] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("This is your village. Right-click the ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("builder").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" to make it build or stop building here.").m_130940_(ChatFormatting.GRAY));
    }

    private static MutableComponent commandHintMsg() {
        return Component.m_237113_("🏳 [Village] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_("You now have a village capital! You can command your villages from the faction menu with the new ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("Command").m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" button.").m_130940_(ChatFormatting.GRAY));
    }

}
