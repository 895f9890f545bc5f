/*
 * Turns a qualifying villager into a noble after a random wait. The goal starts only for an
 * eligible villager that also passes two state checks. It draws a countdown when it starts and
 * decrements it each tick, and it can continue only while the countdown is positive. When it
 * stops, it scans a 100-block box around the villager and calls the recruits library's noble
 * creation only if no noble is present and enough villagers are counted. eligible is static and
 * runs both when the goal starts and again when it stops, so config or villager changes during the
 * wait take effect.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.VillagerEvents;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;

/**
 * Lets an eligible villager become a noble once its timer runs out, provided
 * no noble is nearby and enough villagers live around it.
 */
public class VRVillagerBecomeNobleGoal extends Goal {

    private static final double SCAN_RADIUS = 100.0;
    private static final int MIN_VILLAGERS = 7;

    public final Villager villager;
    /**
     * Ticks left before the goal ends; it starts at 1200 plus up to 599, so between 1200 and 1799.
     */
    private int timer;

    public VRVillagerBecomeNobleGoal(Villager villager) {
        this.villager = villager;
    }

    @Override
    public boolean m_8036_() {
        return !villager.m_6162_() && !villager.m_5803_() && eligible(villager);
    }

    @Override
    public boolean m_8045_() {
        return timer > 0;
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        // 60-90 seconds at 20 ticks per second.
        timer = 1200 + villager.m_217043_().m_188503_(600);
    }

    @Override
    public void m_8037_() {
        super.m_8037_();
        if (!villager.m_9236_().m_5776_() && timer > 0) {
            timer--;
        }
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        if (villager.m_9236_().m_5776_()) return;
        // Checked again because the villager's data or the config flags can change during the
        // wait.
        if (!eligible(villager)) return;

        List<LivingEntity> nearby = villager.m_9236_().m_45976_(LivingEntity.class,
                villager.m_20191_().m_82400_(SCAN_RADIUS));

        for (LivingEntity e : nearby) {
            // Any noble in range cancels the promotion, so this loop runs before any counting.
            if (e instanceof VillagerNobleEntity) return; // a noble already lives nearby
        }
        int villagers = 0;
        // The scan does not exclude the villager itself, so it counts toward the total: six other
        // villagers plus this one reach 7.
        for (LivingEntity e : nearby) {
            if (e instanceof Villager) villagers++;
        }
        if (villagers >= MIN_VILLAGERS) {
            VillagerEvents.createNobleVillager(villager);
        }
    }

    public static boolean eligible(Villager villager) {
        if (villager == null) return false;
        VillagerData data = villager.m_7141_();
        VillagerProfession profession = data.m_35571_();
        if (profession == VillagerProfession.f_35585_) return true;
        if (VRConfig.COMMON.NOBLE_FROM_NITWITS.get() && profession == VillagerProfession.f_35596_) return true;
        // Gated by NOBLE_FROM_UNTRADED; it needs a data value of at most 1 and a value of 0 on the
        // villager.
        if (VRConfig.COMMON.NOBLE_FROM_UNTRADED.get() && data.m_35576_() <= 1 && villager.m_7809_() == 0) return true;
        return false;
    }
}
