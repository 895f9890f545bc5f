/*
 * Replaces a living villager with an entity of the registry id "recruits:recruit" at the same
 * position. All checks that can fail cleanly come before the villager is changed, so a false
 * return leaves it untouched. On success, the villager's POI memories are released, the villager
 * is discarded, and the recruit is placed, run through Forge's finalize-spawn hook and initSpawn,
 * then added to the level.
 */
package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

public final class VillagerToRecruit {

    private VillagerToRecruit() {}

    private static final ResourceLocation BASIC_RECRUIT =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit");

    public static boolean convert(ServerLevel level, Villager villager) {
        if (level == null || villager == null || !villager.m_6084_()) return false;

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(BASIC_RECRUIT);
        if (type == null) return false;

        Entity created = type.m_20615_(level);
        // A missing type or a type that does not create an AbstractRecruitEntity returns false
        // before the villager is touched.
        if (!(created instanceof AbstractRecruitEntity recruit)) return false;

        // The position is captured before the villager is removed.
        double x = villager.m_20185_();
        double y = villager.m_20186_();
        double z = villager.m_20189_();

        VillagerPoiRelease.releaseAll(level, villager);

        villager.m_142687_(Entity.RemovalReason.DISCARDED);

        // The yaw is taken from the level's random source scaled by 360, and the pitch is 0.
        recruit.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360f, 0f);
        ForgeEventFactory.onFinalizeSpawn(recruit, level, level.m_6436_(recruit.m_20183_()),
                MobSpawnType.EVENT, null, null);
        // initSpawn failures are ignored, so the recruit is still added and true is returned.
        try {
            recruit.initSpawn();
        } catch (Throwable ignored) {

        }
        level.m_7967_(recruit);
        return true;
    }
}
