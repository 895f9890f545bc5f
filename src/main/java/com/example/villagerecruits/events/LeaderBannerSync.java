package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.network.S2CLeaderBanner;
import com.example.villagerecruits.network.VRNetwork;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps the Village Leader head-banner in sync with tracking players via S2CLeaderBanner.
 *
 * {@link #onStartTracking} sends the leader state to players who start tracking the recruit;
 * {@link #onLeaderStateChanged} pushes changes to players already tracking it.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class LeaderBannerSync {

    private LeaderBannerSync() {
    }

    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        // With the banner disabled, newly tracking players get nothing; onStopTracking still
        // clears.
        if (!VRConfig.COMMON.LEADER_BANNER_ENABLED.get()) return;
        if (event.getTarget() instanceof AbstractRecruitEntity recruit) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Leader state comes from the recruit's persistent data key "VR_VillageLeader"; absent
            // reads as not leader.
            if (!recruit.getPersistentData().m_128471_("VR_VillageLeader")) return;
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CLeaderBanner(recruit.m_19879_(), true));
        }
    }

    /** Removes the banner on the client of a player who stops tracking the recruit. */
    @SubscribeEvent
    public static void onStopTracking(final PlayerEvent.StopTracking event) {
        // The clear is sent regardless of config or leader flag, so the client never keeps a stale
        // banner.
        if (event.getTarget() instanceof AbstractRecruitEntity recruit) {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CLeaderBanner(recruit.m_19879_(), false));
        }
    }

    /**
     * Sends a leader start/end transition to every player tracking the recruit. Server side only;
     * a start is not sent while the leader banner is disabled in the config.
     */
    public static void onLeaderStateChanged(final AbstractRecruitEntity recruit, final boolean isLeader) {
        // Null recruits and client-side levels are ignored; only the server sends packets.
        if (recruit == null || recruit.m_9236_().m_5776_()) return;
        // An end is still sent while disabled, so banners shown before the config change are
        // removed.
        if (isLeader && !VRConfig.COMMON.LEADER_BANNER_ENABLED.get()) return;
        VRNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> recruit),
                new S2CLeaderBanner(recruit.m_19879_(), isLeader));
    }
}
