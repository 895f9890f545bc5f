package com.example.villagerecruits.climb;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the climb per server tick: {@link RecruitClimbManager} decides and steps the climb, then
 * {@link RecruitClimbFallImmunity} sees whether the recruit is on its ladder to hold or run down
 * the after-climb window.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitClimbTicker {

    private RecruitClimbTicker() {}

    /** Once per server tick for each recruit. */
    @SubscribeEvent
    public static void onRecruitTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (recruit.m_9236_().m_5776_()) return;
        RecruitClimbManager.serverTick(recruit);
        RecruitClimbFallImmunity.tick(recruit);
    }
}
