package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class FollowTargetOrLeaderGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private final String factionID;

    /**
     * Each recruit gets a follow order at most once per 75 ticks, or 3.75 seconds.
     */
    private static final int UPDATE_PERIOD = 75;
    private final int offset;

    // Cache the resolved group; re-resolve every RESOLVE_PERIOD game ticks.
    private static final long RESOLVE_PERIOD = 20L;
    private VillageNPCGroupManager.NPCGroup cachedGroup;
    private long nextResolveGameTime = 0L;

    public FollowTargetOrLeaderGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.m_7021_(EnumSet.of(Flag.MOVE));
        // A random offset in [0, 75) spreads followers across the period so they don't all path on
        // the same tick.
        this.offset = recruit.m_217043_().m_188503_(UPDATE_PERIOD);
    }

    /** Resolve the recruit's NPCGroup (faction + nearest center), cached across ticks. */
    private VillageNPCGroupManager.NPCGroup getCorrectGroup(ServerLevel level) {
        long now = level.m_46467_();
        if (now < nextResolveGameTime) return cachedGroup;
        nextResolveGameTime = now + RESOLVE_PERIOD;

        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) { cachedGroup = null; return null; }
        BlockPos nearestCenter = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (nearestCenter == null) { cachedGroup = null; return null; }
        // Caches like FollowLeaderGoal: a null result is kept for 20 ticks, and groups are
        // searched within 64 blocks of the nearest center.
        return (cachedGroup = VillageNPCGroupManager.findVillageGroupNear(level, factionID, nearestCenter, 64.0));
    }

    @Override
    public boolean m_8036_() {
        // Not used for squad-managed, commander-army or owned/grouped recruits.
        if (VillageSquadManager.isManaged(recruit.m_20148_())) return false;
        if (VillageCommanderManager.isCommanderArmy(recruit.m_20148_())) return false;
        // Any sign of ownership or group membership excludes the recruit.
        if (recruit.getIsOwned() || recruit.getOwnerUUID() != null || recruit.getGroupUUID().isPresent()) return false;

        ServerLevel level = (ServerLevel)recruit.m_9236_();

        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return false;

        // If I have my own target, let combat goals handle it
        LivingEntity myTarget = recruit.m_5448_();
        if (myTarget != null && myTarget.m_6084_() && FactionTargeting.isEnemy(recruit, myTarget)) {
            return false;
        }

        // Drop a stale shared group target
        LivingEntity shared = group.sharedTarget;
        if (shared != null) {
            // Clears the target for the whole group. targetFinder and inCombat are reset together
            // with it.
            if (!shared.m_6084_() || shared.m_213877_() || shared.m_21224_()) {
                // Clean up stale shared target from the group
                group.sharedTarget = null;
                group.targetFinder = null;
                group.inCombat = false;
                shared = null;
            }
        }

        if (shared != null) return false; // shared target -> let combat AI handle it

        // Otherwise follow leader if one exists
        return group.leader != null && !group.leader.equals(recruit.m_20148_());
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel)recruit.m_9236_();

        // Re-resolve group each update in case things changed (cached inside)
        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return;

        if(this.recruit.getShouldRest()) {
            // Runs before the shared-target check, so a resting recruit is woken even while combat
            // AI owns movement.
            this.recruit.setShouldRest(false);
        }

        // If the shared target died, clear it from the group
        if (group.sharedTarget != null && group.sharedTarget.m_21224_()) {
            // Only this death check is made here; canUse also tests the two other liveness calls.
            group.sharedTarget = null;
            group.targetFinder = null;
            group.inCombat = false;
        }

        // If there is a shared target, do NOT override combat movement
        if (group.sharedTarget != null) {
            return;
        }

        // Slotted update schedule for followers
        if ((recruit.f_19797_ + offset) % UPDATE_PERIOD != 0) return;

        // Follow leader
        UUID leaderId = group.leader;
        // Reached only on slotted ticks. With offset 10, that is when the tick count is 65, 140,
        // 215 and so on.
        if (leaderId != null && !leaderId.equals(recruit.m_20148_())) {
            Entity eLeader = level.m_8791_(leaderId);
            // A leader that doesn't resolve to a recruit is ignored until the next slotted tick.
            if (eLeader instanceof AbstractRecruitEntity leader) {

                // Leader is marked fallen or is far below this recruit: don't walk
                // toward them -- that would pull the follower into the same trap.
                if (StuckRecoveryManager.isFallen(leader.m_20148_())
                        || leader.m_20186_() < recruit.m_20186_() - VRConfig.COMMON.STUCK_BELOW_SURFACE.get()) return;
                double dist = recruit.m_20270_(leader);
                // Within 4 blocks no order is given. Beyond that, each slotted tick re-issues the
                // path at speed 1.2.
                if (dist > 4.0) {
                    recruit.m_21573_().m_5624_(leader, 1.2);
                }
                return;
            }
        }


    }
}
