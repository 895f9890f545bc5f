package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The "Shield Breaking" technology: when a recruit whose faction has researched it hits
 * a target that is currently blocking, the blow may break the target's guard.
 *
 * <p>The proc chance scales with the attacker faction's level
 * ({@code TECH_SHIELD_BREAK_CHANCE} × level). Only targets with a raised shield are
 * considered, and client-side hits are ignored.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ShieldBreakingHandler {

    /**
     * Static helpers only; never instantiated.
     */
    private ShieldBreakingHandler() {}

    /**
     * One unseeded generator shared by all hits, so procs are not reproducible between runs,
     * unlike the seeded starter pick.
     */
    private static final Random RANDOM = new Random();

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Only server-side hits count, so the proc roll and guard break happen once per hit.
        if (victim == null || victim.m_9236_().m_5776_()) return;
        if (!victim.m_21254_()) return;  // nothing to break

        Entity attacker = event.getSource().m_7640_();
        // Any attacker that is not a recruit, including players, never breaks a guard.
        if (!(attacker instanceof AbstractRecruitEntity recruit)) return;

        // A recruit with no team or no faction gets null here, which effectiveLevel turns into 0.
        VillageFaction faction = factionOf(recruit);
        int techLevel = TechAccess.effectiveLevel(faction, Technology.SHIELD_BREAKING);
        if (techLevel <= 0) return;

        // Chance scales with tech level so upgrading the tree actually matters.
        double chance = VRConfig.COMMON.TECH_SHIELD_BREAK_CHANCE.get() * techLevel;
        // Example: a configured chance of 0.1 at level 3 gives 0.3, about 30% of blocked hits; a
        // product of 1 or more always procs, and 0 or less exits without drawing.
        if (chance <= 0.0 || RANDOM.nextDouble() >= chance) return;

        // The hurt event's damage is left as it is; only the guard is affected.
        breakGuard(victim);
    }

    /**
     * Break {@code victim}'s guard. A player gets the vanilla shield disable; any other
     * entity gets the vanilla reaction call plus a sound cue.
     */
    private static void breakGuard(LivingEntity victim) {
        if (victim instanceof Player player) {
            player.m_36384_(true);
        } else {
            victim.m_5810_();
            victim.m_9236_().m_5594_(null, victim.m_20183_(), SoundEvents.f_12347_,
                    SoundSource.NEUTRAL, 0.8F, 0.9F);
        }
    }

    /** The faction a recruit fights for (resolved through its Minecraft team), or {@code null}. */
    private static VillageFaction factionOf(AbstractRecruitEntity recruit) {
        Team team = recruit.m_5647_();
        return team == null ? null : VillageFactionManager.getFaction(team.m_5758_());
    }
}
