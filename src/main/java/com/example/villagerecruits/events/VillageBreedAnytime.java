/*
 * On every hundredth enabled server tick, walks each entity of each server level and, for every
 * villager, clears two brain memories and zeroes a positive age, so one counter paces the pass for
 * all levels.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Disables cooldowns and lets villagers breed anytime:
 *  - Clears two breeding-related brain memories
 *  - Resets a positive age to 0 (villager ready to breed)
 * Configurable via COMMON config.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class VillageBreedAnytime {

    /**
     * Advanced only while the feature is enabled, so turning it off pauses the countdown without
     * resetting it.
     */
    private static int counter = 0;
    private static final int INTERVAL = 100;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!VRConfig.COMMON.BREED_ANYTIME_ENABLED.get()) return;

        counter++;
        // With INTERVAL 100 the pass fires on the hundredth counted tick, then the reset restarts
        // the count.
        if (counter < INTERVAL) return;
        counter = 0;

        for (ServerLevel level : event.getServer().m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof Villager villager) {
                    Brain<?> brain = villager.m_6274_();
                    brain.m_21936_(MemoryModuleType.f_26328_);
                    brain.m_21936_(MemoryModuleType.f_26329_);
                    // Only positive ages are reset; negative ones, such as the -24000 set by
                    // VillageBabySpawner, are left untouched.
                    if (villager.m_146764_() > 0) {
                        villager.m_146762_(0);
                    }
                }
            }
        }
    }
}
