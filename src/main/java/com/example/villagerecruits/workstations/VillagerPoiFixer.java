package com.example.villagerecruits.workstations;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class VillagerPoiFixer {
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (event.level instanceof ServerLevel level) {
            // Run this occasionally, e.g., every 20 ticks, to save performance
            if (level.m_46467_() % 20 != 0) return;

            // Box covering the whole world border
            AABB worldBox = level.m_6857_().m_61946_().m_83215_();
            
            // Every villager in the world-border box is visited. Only those with neither memory
            // checked below are changed, so one that already holds either keeps its state.
            for (Villager villager : level.m_45976_(Villager.class, worldBox)) {
                // Check for missing job site memory
                if (!villager.m_6274_().m_21874_(MemoryModuleType.f_26360_)
                        && !villager.m_6274_().m_21874_(MemoryModuleType.f_26361_)) {
                    
                    // Recover state: clear conflicting memories so they can scan again
                    villager.m_6274_().m_21936_(MemoryModuleType.f_26361_); // Potential Job Site
                    villager.m_6274_().m_21936_(MemoryModuleType.f_26371_);
                    villager.m_6274_().m_21936_(MemoryModuleType.f_26370_);
                    
                    // Called after the clears, so the brain is rebuilt without the cleared
                    // memories.
                    villager.m_35483_(level); // Re-init brain
                }
            }
        }
    }
}
