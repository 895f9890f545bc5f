package com.example.villagerecruits.events;

import com.example.villagerecruits.tanks.FactoryGuards;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blocks player interaction with factory guards.
 *
 * <p>Right-clicking a factory guard is cancelled and shows a short notice instead. A creative player
 * with permission level 2 who is crouching is let through.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FactoryGuardEvents {

    private FactoryGuardEvents() {}

    /**
     * HIGHEST so the interaction is cancelled before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(final PlayerInteractEvent.EntityInteract event) {
        if (event == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        if (!FactoryGuards.isGuard(target)) return;
        // All three conditions are required; any one missing and the guard stays blocked.
        if (player.m_7500_() && player.m_20310_(2) && player.m_6144_()) {
            return;
        }
        // Cancelled for both hands, but the notice goes out on the main hand only so one click
        // shows it once.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        player.m_5661_(Component.m_237113_("The guard does not take his eyes off the door.")
                .m_130940_(ChatFormatting.GRAY), true);
    }
}
