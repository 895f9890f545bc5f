package com.example.villagerecruits.npcgroups;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Attack-group follower AI: while the group has no shared attack target, a
 * recruit that is not the leader follows the group leader.
 */
public class AttackFollowTargetOrLeaderGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private VillageNPCGroupManager.NPCGroup group;

    private static final int UPDATE_PERIOD = 20;
    private final int offset;

    public AttackFollowTargetOrLeaderGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
        this.m_7021_(EnumSet.of(Flag.MOVE));
        this.offset = recruit.m_217043_().m_188503_(UPDATE_PERIOD);
    }

    private VillageNPCGroupManager.NPCGroup getAttackGroup(ServerLevel level) {
        // Looked up by this recruit's UUID.
        return AttackGroupManager.getAttackGroupForRecruit(recruit.m_20148_());
    }

    @Override
    public boolean m_8036_() {
        if (!recruit.getPersistentData().m_128471_("VR_InAttack")) return false;

        ServerLevel level = (ServerLevel) recruit.m_9236_();
        group = getAttackGroup(level);
        if (group == null) return false;

        if (group.attackSharedTarget != null) return false;

        // Only followers run this goal; the leader has nobody to follow.
        return group.leader != null && !group.leader.equals(recruit.m_20148_());
    }

    @Override
    public boolean m_8045_() {
        return recruit.getPersistentData().m_128471_("VR_InAttack")
                && group != null
                && group.leader != null
                && !group.leader.equals(recruit.m_20148_())
                && group.attackSharedTarget == null;
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) recruit.m_9236_();
        group = getAttackGroup(level);
        if (group == null) return;

        if (group.attackSharedTarget != null) return;

        if (((recruit.f_19797_ + offset) / 2) % (UPDATE_PERIOD / 2) != 0) return;

        UUID leaderId = group.leader;
        if (leaderId == null || leaderId.equals(recruit.m_20148_())) return;

        Entity eLeader = level.m_8791_(leaderId);
        if (!(eLeader instanceof AbstractRecruitEntity leader)) return;

        // Close in on the leader once more than 4 blocks away.
        double dist = recruit.m_20270_(leader);
        if (dist > 4.0) {
            recruit.m_21573_().m_5624_(leader, 1.25);
        }
    }
}
