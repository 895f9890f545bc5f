package com.example.villagerecruits.technology;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * NEUTRAL MOBS: non-undead monsters may not pick a recruit of a faction with the tech as their
 * target, unless that recruit recently fought the monster. The target change is cancelled
 * before it takes effect.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class NeutralMobsHandler {
    private NeutralMobsHandler() {}

    /** Retaliation window, ticks (10 s). */
    private static final int PROVOKED_WINDOW_TICKS = 200;

    /**
     * Lowest priority runs after other handlers, so this cancel has the last say.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Only Monster subclasses are affected. Other mobs target recruits as usual.
        if (!(event.getEntity() instanceof Monster mob)) return;
        if (isUndead(mob)) return; // undead stay hostile
        // Targets that are not recruits, including players and a cleared target, pass through
        // unchanged.
        if (!(event.getNewTarget() instanceof AbstractRecruitEntity recruit)) return;
        VillageFaction faction = factionOf(recruit);
        if (faction == null) return;
        if (!TechAccess.isActive(faction, Technology.NEUTRAL_MOBS)) return;

        // A mob the recruit fought recently may still target it.
        if (wasProvokedBy(recruit, mob)) return;

        event.setCanceled(true);
    }

    private static boolean isUndead(Mob mob) {
        // Only these types count as undead here. Other undead monsters are made neutral too.
        return mob instanceof Zombie || mob instanceof ZombifiedPiglin
                || mob instanceof AbstractSkeleton || mob instanceof WitherBoss || mob instanceof Zoglin;
    }

    /** Was {@code mob} the recruit's opponent within the retaliation window? */
    private static boolean wasProvokedBy(AbstractRecruitEntity recruit, Mob mob) {
        try {
            long now = recruit.m_9236_().m_46467_();
            // A recruit that fought this mob within the last 200 ticks can still be targeted by
            // it.
            UUID opponent = RecruitCombatActivity.recentOpponent(
                    recruit, now, PROVOKED_WINDOW_TICKS);
            return opponent != null && opponent.equals(mob.m_20148_());
        } catch (Throwable ignored) {
            // On failure treat the mob as provoked and leave its target alone.
            return true;
        }
    }

    private static VillageFaction factionOf(AbstractRecruitEntity recruit) {
        // The faction is found by team name. A recruit with no team is never protected.
        Team team = recruit.m_5647_();
        return team == null ? null : VillageFactionManager.getFaction(team.m_5758_());
    }
}
