/*
 * Gives recruits tagged VR_Attacker in their persistent data the three attacker goals when they
 * join a level, and offers methods to add or strip those goals. ensureAttackerGoals first checks
 * the goal selector for each goal type, so repeated calls on every join or from elsewhere add no
 * second copy; removeAttackerGoals removes all three by type.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.entities.ai.AttackCenterGoal;
import com.example.villagerecruits.entities.ai.AttackTargetAcquireGoal;
import com.example.villagerecruits.entities.ai.HuntDefendersGoal;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class AttackGoalEvents {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        // The join event fires each time the entity is loaded into a level, so the tag is read
        // from persistent data, which is saved with the entity.
        if (!recruit.getPersistentData().m_128471_("VR_Attacker")) return;
        ensureAttackerGoals(recruit);
    }

    public static void ensureAttackerGoals(AbstractRecruitEntity recruit) {
        boolean hasCenter = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AttackCenterGoal);
        boolean hasAcquire = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof AttackTargetAcquireGoal);
        boolean hasHunt = recruit.f_21345_.m_148105_().stream()
                .anyMatch(g -> g.m_26015_() instanceof HuntDefendersGoal);

        // Priority 4 for the center goal and 3 for the other two; in the goal selector a lower
        // number wins when goals compete for the same flags.
        if (!hasCenter) recruit.f_21345_.m_25352_(4, new AttackCenterGoal(recruit, 0.9, 4.0, 24.0));
        if (!hasAcquire) recruit.f_21345_.m_25352_(3, new AttackTargetAcquireGoal(recruit, 24.0));
        if (!hasHunt) recruit.f_21345_.m_25352_(3, new HuntDefendersGoal(recruit, 28.0, 1.0));
    }

    public static void removeAttackerGoals(AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        List<Goal> toRemove = new ArrayList<>();
        for (WrappedGoal wg : recruit.f_21345_.m_148105_()) {
            Goal g = wg.m_26015_();
            if (g instanceof AttackCenterGoal || g instanceof AttackTargetAcquireGoal || g instanceof HuntDefendersGoal)
                toRemove.add(g);
        }
        // Goals are collected first and removed afterwards, so the selector's goal set is not
        // changed while it is being iterated.
        for (Goal g : toRemove) recruit.f_21345_.m_25363_(g);
    }
}
