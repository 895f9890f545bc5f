/*
 * Clears four GlobalPos memories from a villager's brain, each with its own POI predicate. For
 * each memory, the POI type at the stored position is read in that position's dimension. When the
 * type matches the predicate, the position is handed to that level's PoiManager. The memory is
 * then erased. Each memory gets its own try, so a failure on one does not stop the rest.
 */
package com.example.villagerecruits.util;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

public final class VillagerPoiRelease {

    private VillagerPoiRelease() {}

    public static void releaseAll(ServerLevel level, Villager villager) {
        if (level == null || villager == null) return;
        release(level, villager, MemoryModuleType.f_26359_,
                h -> h.m_203565_(PoiTypes.f_218060_));
        release(level, villager, MemoryModuleType.f_26360_,
                h -> villager.m_7141_().m_35571_().f_219628_().test(h));
        release(level, villager, MemoryModuleType.f_26361_,
                VillagerProfession.f_219627_);
        release(level, villager, MemoryModuleType.f_26362_,
                h -> h.m_203565_(PoiTypes.f_218061_));
    }

    private static void release(ServerLevel level, Villager villager,
                                MemoryModuleType<GlobalPos> memory,
                                Predicate<Holder<PoiType>> held) {
        try {
            Optional<GlobalPos> mem = villager.m_6274_().m_21952_(memory);
            if (mem.isEmpty()) return;
            GlobalPos pos = mem.get();
            MinecraftServer server = level.m_7654_();
            // The stored position may be in another dimension. If the server or that level is
            // missing, the method returns and the memory is kept.
            ServerLevel poiLevel = server != null ? server.m_129880_(pos.m_122640_()) : null;
            if (poiLevel == null) return;

            PoiManager poi = poiLevel.m_8904_();
            Optional<Holder<PoiType>> type = poi.m_27177_(pos.m_122646_());
            // A missing POI, or one whose type no longer matches, is left alone in the PoiManager.
            if (type.isPresent() && held.test(type.get())) {

                poi.m_27154_(pos.m_122646_());
            }

            // Reached whether or not the type matched, but not after an early return or an
            // exception, which leave the memory set.
            villager.m_6274_().m_21936_(memory);
        } catch (Throwable ignored) {

        }
    }
}
