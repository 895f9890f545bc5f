package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The tank is free to move.
 *
 * While tanks.freeFuel is on, our tanks are kept clear of the slowness effect.
 * With the option off, nothing here interferes.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class TankFuel {

    private TankFuel() {}

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // The null and effect checks come first, so the config is only read for our tanks.
        if (event == null || event.getEntity() == null || event.getEffectInstance() == null) return;
        if (event.getEffectInstance().m_19544_() != MobEffects.f_19597_) return;
        if (!isOurTank(event.getEntity())) return;
        if (!VRConfig.COMMON.TANK_FREE_FUEL.get()) return;
        // Denying the applicable result keeps the effect from being applied at all, so nothing has
        // to be removed afterwards.
        event.setResult(Event.Result.DENY);
    }

    /** Removes slowness already on the tank, while tanks.freeFuel is on. */
    public static void clearImmobilising(LivingEntity vehicle) {
        if (vehicle == null) return;
        if (!VRConfig.COMMON.TANK_FREE_FUEL.get()) return;
        // The event only stops new applications; this removes an instance already on the tank.
        if (vehicle.m_21023_(MobEffects.f_19597_)) {
            vehicle.m_21195_(MobEffects.f_19597_);
        }
    }

    private static boolean isOurTank(LivingEntity e) {
        // Both the stored tag and TankBridge's check must hold; either one alone is not enough.
        return e.getPersistentData().m_128471_("VR_Tank") && TankBridge.isTank(e);
    }
}
