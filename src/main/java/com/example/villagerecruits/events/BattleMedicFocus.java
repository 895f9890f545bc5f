package com.example.villagerecruits.events;

import com.example.villagerecruits.technology.BattleMedics;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a treating battle medic on its patient by cancelling target changes
 * (see {@link com.example.villagerecruits.technology.BattleMedics}), except
 * when the new target is retaliation.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BattleMedicFocus {

    private BattleMedicFocus() {}

    /**
     * HIGH priority lets this veto run before listeners at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTargetChange(LivingChangeTargetEvent event) {
        LivingEntity medic = event.getEntity();
        LivingEntity target = event.getNewTarget();
        // A null new target, which clears the target, is never vetoed.
        if (medic == null || target == null) return;
        if (medic.m_9236_().m_5776_()) return;
        // Treating is checked against the current game time.
        if (!BattleMedics.isTreating(medic, medic.m_9236_().m_46467_())) return;
        // Retaliation is the one case in which a treating medic may switch target.
        if (BattleMedics.isRetaliation(medic, target)) return;
        // Veto any other new target while treating.
        event.setCanceled(true);
    }
}
