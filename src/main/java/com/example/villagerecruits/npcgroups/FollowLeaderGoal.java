package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

public class FollowLeaderGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private final String factionID;

    private static final double MAX_DISTANCE = 80.0;
    /**
     * Compared against squared distance so no square root is needed: 80 blocks gives 6400.
     */
    private static final double MAX_DISTANCE_SQR = MAX_DISTANCE * MAX_DISTANCE;

    // Cache the resolved NPCGroup per recruit and re-resolve it every
    // RESOLVE_PERIOD game ticks instead of on every call.
    private static final long RESOLVE_PERIOD = 20L;
    private VillageNPCGroupManager.NPCGroup cachedGroup;
    private long nextResolveGameTime = 0L;

    public FollowLeaderGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        // Claims only MOVE, so it cannot run together with another MOVE goal.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Find the group this recruit should be in based on:
     *  - faction
     *  - nearest village center
     *
     * Returns null if none.
     */
    private VillageNPCGroupManager.NPCGroup getCorrectGroup(ServerLevel level) {

        long now = level.m_46467_();
        // A null result is cached too, so a missing faction or center is not looked up again for
        // 20 ticks. The first call always resolves because the deadline starts at 0.
        if (now < nextResolveGameTime) return cachedGroup;
        nextResolveGameTime = now + RESOLVE_PERIOD;

        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) {
            cachedGroup = null;
            return null;
        }

        BlockPos nearestCenter = VillageFactionManager
                .getNearestCenterOfFaction(level, faction, recruit.m_20183_());

        if (nearestCenter == null) {
            cachedGroup = null;
            return null;
        }

        // Only groups within 64 blocks of the faction's nearest center are considered.
        return (cachedGroup = VillageNPCGroupManager.findVillageGroupNear(
                level, factionID, nearestCenter, 64.0));
    }

    @Override
    public boolean m_8036_() {

        // Not used for squad-managed or commander-army recruits.
        if (VillageSquadManager.isManaged(recruit.m_20148_())) return false;
        if (VillageCommanderManager.isCommanderArmy(recruit.m_20148_())) return false;

        ServerLevel level = (ServerLevel) recruit.m_9236_();

        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return false;

        // Must have a leader
        if (group.leader == null) return false;

        // Leader cannot follow itself
        if (group.leader.equals(recruit.m_20148_())) return false;

        Entity eLeader = level.m_8791_(group.leader);
        // A leader that does not resolve to a recruit makes the goal unavailable.
        if (eLeader instanceof AbstractRecruitEntity leader) {
            // Only following inside the max follow distance: far drifters
            // stand still instead of walking across the map
            double distSqr = recruit.m_20280_(leader);
            if (distSqr > MAX_DISTANCE_SQR) return false;
            return true;
        }

        return false;
    }

    @Override
    public void m_8037_() {

        ServerLevel level = (ServerLevel) recruit.m_9236_();

        // Resolve group (cached, re-resolved periodically)
        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return;

        UUID leaderId = group.leader;

        // If leader is null or is self, do nothing
        if (leaderId == null || leaderId.equals(recruit.m_20148_())) return;

        Entity eLeader = level.m_8791_(leaderId);
        // With a threshold of 6 and the recruit at y 70, a leader below y 64 is not followed.
        if (eLeader instanceof AbstractRecruitEntity leader) {
            // Leader is marked fallen or is far below this recruit: don't walk
            // toward them -- that would pull the follower into the same trap.
            if (StuckRecoveryManager.isFallen(leader.m_20148_())
                    || leader.m_20186_() < recruit.m_20186_() - VRConfig.COMMON.STUCK_BELOW_SURFACE.get()) return;
            // Move toward leader
            double dist = recruit.m_20270_(leader);
            // Tick has no 80-block cap, unlike canUse. It stops ordering moves within 4 blocks;
            // this is plain distance, not squared.
            if (dist > 4.0) {
                recruit.m_21573_().m_5624_(leader, 1.2);
            }
        }
    }
}
