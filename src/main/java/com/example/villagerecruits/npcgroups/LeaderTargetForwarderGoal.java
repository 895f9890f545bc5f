/*
 * Hands a village leader's current enemy to its garrison group. About every 8 ticks the check
 * picks up a living enemy target and keeps it in pending. The start step then writes it as the
 * group's shared target, marks the group in combat and raises the village alert. The goal ends
 * right after that start step.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A village leader's goal: when the leader takes up an enemy, that enemy becomes its group's
 * shared target, so the whole garrison joins the fight. Sets no flags and never keeps running:
 * it only passes the target on.
 */
public class LeaderTargetForwarderGoal extends Goal {

    private final AbstractRecruitEntity leader;
    private final String factionID;
    private LivingEntity pending;

    public LeaderTargetForwarderGoal(AbstractRecruitEntity leader, String factionID) {
        this.leader = leader;
        this.factionID = factionID;
        // An empty flag set means this goal never competes with other goals for movement, looking
        // or targeting.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    private VillageNPCGroupManager.NPCGroup group(ServerLevel level) {
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.getGroupForRecruit(level, leader.m_20148_());
        if (g == null || !leader.m_20148_().equals(g.leader)) return null;
        // Only a group this recruit leads counts, and only a centre group of this faction, e.g.
        // ids beginning "north_center_" for faction "north".
        return g.groupID.startsWith(factionID + "_center_") ? g : null;
    }

    @Override
    public boolean m_8036_() {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        // Passes only when the tick count is a multiple of 8, e.g. 8 or 16, never 9.
        if ((leader.f_19797_ & 7) != 0) return false; // every 8 ticks is plenty
        LivingEntity target = leader.m_5448_();
        if (target == null || !target.m_6084_() || !FactionTargeting.isEnemy(leader, target)) return false;
        VillageNPCGroupManager.NPCGroup g = group(level);
        if (g == null) return false;
        LivingEntity shared = g.sharedTarget;
        if (shared == target) return false;
        // A dead or removed shared target may be replaced; a live one keeps the group on it.
        if (shared != null && shared.m_6084_() && !shared.m_213877_()) return false; // group already busy
        pending = target;
        return true;
    }

    @Override
    public void m_8056_() {
        if (!(leader.m_9236_() instanceof ServerLevel level) || pending == null) return;
        VillageNPCGroupManager.NPCGroup g = group(level);
        if (g != null) {
            g.sharedTarget = pending;
            g.targetFinder = leader.m_20148_();
            g.inCombat = true;
            g.lastTargetUpdate = level.m_46467_();
            VillageEnemyAlert.onDetected(level, g, pending);
        }
        // Cleared so a later start cannot reuse a stale target.
        pending = null;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }
}
