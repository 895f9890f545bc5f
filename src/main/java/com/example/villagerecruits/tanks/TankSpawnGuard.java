package com.example.villagerecruits.tanks;

import com.mojang.logging.LogUtils;

import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets this addon's own deployed tanks join the level even when another mod cancelled their
 * {@link EntityJoinLevelEvent}. Runs at {@link EventPriority#LOWEST} and also receives
 * cancelled events; the first override is logged once.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class TankSpawnGuard {

    private TankSpawnGuard() {
    }

    private static boolean reported;

    /**
     * LOWEST priority with receiveCanceled lets this run after other handlers and still see their
     * cancellation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Any entity carrying TAG_TANK qualifies, which covers the crewman as well as the vehicle.
        if (event != null && event.isCanceled() && event.getEntity() != null
                && event.getEntity().getPersistentData().m_128471_(TankParty.TAG_TANK)) {
            event.setCanceled(false);
            if (!reported) {
                reported = true;
                LogUtils.getLogger().info(
                        "[VillageRecruits][Tanks] another mod cancelled the tank's"
                        + " EntityJoinLevelEvent; allowing it through for this addon's own"
                        + " deployed vehicles only");
            }
        }
    }
}
