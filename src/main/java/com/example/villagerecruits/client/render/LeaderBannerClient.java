package com.example.villagerecruits.client.render;

import com.example.villagerecruits.network.S2CLeaderBanner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side leader id set. Maintained by {@link com.example.villagerecruits.network.S2CLeaderBanner}s
 * sent from the server. The {@link LeaderBannerLayer} consults this to decide whether to draw a banner
 * on any given recruit.
 *
 * <p>Cleared on level unload so stale ids don't linger across worlds.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LeaderBannerClient {
    private LeaderBannerClient() {}

    /**
     * Holds entity ids. The concurrent set allows adds, removes and lookups without external
     * locking.
     */
    private static final Set<Integer> LEADERS = ConcurrentHashMap.newKeySet();

    public static void accept(S2CLeaderBanner msg) {
        // Adding an id twice or removing an unknown id has no effect.
        if (msg.isLeader) LEADERS.add(msg.entityId);
        else LEADERS.remove(msg.entityId);
    }

    public static boolean isLeader(int entityId) {
        return LEADERS.contains(entityId);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // After clearing, no recruit counts as a leader until new banner messages arrive.
        if (event.getLevel().m_5776_()) LEADERS.clear();
    }
}
