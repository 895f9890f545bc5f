/*
 * Runs only on the server and only while NOBLE_SOURCE_RESTRICT is on. When a Villager joins a
 * level, its goal selector is scanned for the stock VillagerBecomeNobleGoal and for a
 * VRVillagerBecomeNobleGoal. If the stock goal is found, it is removed, and the VR goal is added
 * at priority 0 only when none is present, so repeated joins never stack copies. At LOWEST
 * priority it runs after higher-priority handlers of this event.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.VRVillagerBecomeNobleGoal;
import com.talhanation.recruits.entities.ai.villager.VillagerBecomeNobleGoal;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When {@code NOBLE_SOURCE_RESTRICT} is on, replaces Recruits' stock
 * {@code VillagerBecomeNobleGoal} with {@link VRVillagerBecomeNobleGoal} on every
 * server-side Villager as it joins a level. Runs at {@link EventPriority#LOWEST}.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NobleConversionEvents {

    private NobleConversionEvents() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Villager villager)) return;
        if (!VRConfig.COMMON.NOBLE_SOURCE_RESTRICT.get()) return;

        Goal baseGoal = null;
        boolean hasOurs = false;
        for (WrappedGoal wrapped : villager.f_21345_.m_148105_()) {
            Goal g = wrapped.m_26015_();
            // Testing for the VR goal first and skipping it means it is never taken as the stock
            // goal, even if it is also a VillagerBecomeNobleGoal.
            if (g instanceof VRVillagerBecomeNobleGoal) {
                hasOurs = true;
                continue;
            }
            if (g instanceof VillagerBecomeNobleGoal) {
                // If several stock goals exist, only the last one seen is kept and removed.
                baseGoal = g;
            }
        }
        if (baseGoal == null) return; // stock goal absent — nothing to replace

        villager.f_21345_.m_25363_(baseGoal);
        if (!hasOurs) {
            villager.f_21345_.m_25352_(0, new VRVillagerBecomeNobleGoal(villager));
        }
    }
}
