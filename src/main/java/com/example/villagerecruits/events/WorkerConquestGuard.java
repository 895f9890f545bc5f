package com.example.villagerecruits.events;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Village workers are <b>village-owned</b> (owned by {@code VillageFactionManager.FAKE_OWNER}); they
 * never become a player's. So flows that would take a village worker out of village ownership are blocked:
 * <ul>
 *   <li>Hiring ({@link RecruitEvent.Hired}) — would make it the player's hireling.</li>
 *   <li>Dismissing ({@link RecruitEvent.Dismissed}) — would leave it without its village owner.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class WorkerConquestGuard {
    private WorkerConquestGuard() {}

    /**
     * Both conditions are needed: non-worker recruits and workers with any other owner pass
     * through untouched.
     */
    private static boolean isVillageWorker(AbstractRecruitEntity r) {
        return r instanceof AbstractWorkerEntity
                && VillageFactionManager.FAKE_OWNER.equals(r.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onHired(RecruitEvent.Hired event) {
        // Only village workers have the event cancelled; other recruits' hire events are not
        // touched here.
        if (isVillageWorker(event.getRecruit())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDismissed(RecruitEvent.Dismissed event) {
        // Same test as hiring, so a village worker can be neither hired nor dismissed.
        if (isVillageWorker(event.getRecruit())) event.setCanceled(true);
    }
}
