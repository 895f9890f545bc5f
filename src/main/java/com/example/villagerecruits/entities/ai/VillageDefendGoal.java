package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Auto-engage nearby enemies for village-spawned recruits belonging to the configured factionID.
 */
public class VillageDefendGoal extends Goal {

    private final AbstractRecruitEntity recruit;
    private final String factionID;
    private final double radius;
    /**
     * Set by m_8036_ and consumed by m_8056_, which always clears it again.
     */
    private LivingEntity pending;
    private boolean pendingFromGroup;

    /** Adopt a shared group target only when it's already within this distance. */
    private static final double ADOPT_RADIUS = 40.0;

    /** Re-resolve the village NPC group at most this often (every 20 ticks). */
    private static final long RESOLVE_PERIOD = 20L;
    private VillageNPCGroupManager.NPCGroup cachedGroup = null;
    private long nextResolveGameTime = 0L;

    /** Base pacing of the full-radius target scan. */
    private static final int SCAN_INTERVAL = 8;
    private int scanCooldown;

    /** Radius and cadence of the quick closest-enemy check. */
    private static final double FAST_ACQUIRE_RADIUS = 7.0;
    private static final int FAST_SCAN_INTERVAL = 4;

    public VillageDefendGoal(AbstractRecruitEntity recruit, String factionID, double radius) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.radius = radius;
        // No flags: this goal only sets the target and leaves movement to other goals.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    /**
     * Returns the NPC group of the faction's village center nearest to this recruit,
     * cached for RESOLVE_PERIOD ticks.
     */
    private VillageNPCGroupManager.NPCGroup getCorrectGroup(ServerLevel level) {
        long now = level.m_46467_();

        // Null results are cached too, so a missing faction or center is looked up again only once
        // every RESOLVE_PERIOD ticks.
        if (now < nextResolveGameTime) {
            return cachedGroup;
        }
        // The next resolve time is advanced before the early returns, so failed lookups are
        // throttled as well.
        nextResolveGameTime = now + RESOLVE_PERIOD;

        if (factionID == null || factionID.isEmpty()) {
            cachedGroup = null;
            return null;
        }

        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) {
            cachedGroup = null;
            return null;
        }

        BlockPos nearestCenter = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (nearestCenter == null) {
            cachedGroup = null;
            return null;
        }

        cachedGroup = VillageNPCGroupManager.findVillageGroupNear(level, factionID, nearestCenter, 64.0);
        return cachedGroup;
    }

    private boolean isVillageDefender() {
        if (recruit == null || recruit.m_21224_()) {
            return false;
        }

        // If any of these checks throws, the recruit is not excluded here and the faction tag
        // decides.
        try {
            if (recruit.getIsOwned() || recruit.getOwnerUUID() != null || recruit.getGroupUUID().isPresent()) {
                return false;
            }
        } catch (Throwable ignored) {
        }

        // Recruits tagged VR_Attacker never defend. AttackGoalEvents gives them their attacker
        // goals instead.
        if (recruit.getPersistentData().m_128471_("VR_Attacker")) {
            return false;
        }

        String faction = recruit.getPersistentData().m_128461_("VillageFactionID");
        return faction != null && !faction.isEmpty();
    }

    private boolean isEnemy(LivingEntity e) {
        return FactionTargeting.isEnemy(recruit, e);
    }

    /**
     * Like {@link #isEnemy} but also requires {@link RecruitTargetStickiness#canEngage}.
     */
    private boolean isEngageableEnemy(LivingEntity e) {
        return isEnemy(e) && RecruitTargetStickiness.canEngage(recruit, e);
    }

    @Override
    public boolean m_8036_() {
        if (!isVillageDefender()) return false;

        // If we already have a valid target, don't search for another one
        LivingEntity current = recruit.m_5448_();
        // This uses isEnemy rather than isEngageableEnemy, so any live enemy target suppresses a
        // new search.
        if (current != null && current.m_6084_() && isEnemy(current)) {
            return false;
        }

        // 1. Check if there is a shared target from the group
        ServerLevel level = (ServerLevel) recruit.m_9236_();
        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);

        if (group != null) {
            LivingEntity shared = group.sharedTarget;
            // Distances are compared squared, so the limit is 40 * 40 = 1600.
            if (shared != null && shared.m_6084_() && isEngageableEnemy(shared)
                    && recruit.m_20280_(shared) <= ADOPT_RADIUS * ADOPT_RADIUS) {
                // Shared target is engageable and within 40 blocks - adopt it
                pending = shared;
                pendingFromGroup = true;
                return true;
            }
        }

        // Quick closest-enemy check on its own cadence, ahead of the scan throttle
        if (recruit.f_19797_ % FAST_SCAN_INTERVAL == Math.floorMod(recruit.m_19879_(), FAST_SCAN_INTERVAL)) {
            AABB fastBox = recruit.m_20191_().m_82400_(FAST_ACQUIRE_RADIUS);
            LivingEntity fastBest = null;
            double fastBestD = Double.MAX_VALUE;
            for (LivingEntity e : level.m_6443_(LivingEntity.class, fastBox, this::isEnemy)) {
                double d = recruit.m_20280_(e);
                // canEngage is evaluated only for candidates closer than the current best.
                if (d < fastBestD && RecruitTargetStickiness.canEngage(recruit, e)) {
                    fastBestD = d;
                    fastBest = e;
                }
            }
            if (fastBest != null) {
                pending = fastBest;
                pendingFromGroup = false;
                return true;
            }
        }

        // 2. If no shared target, search the full radius for a new one
        // (throttled to avoid scanning every tick)
        if (scanCooldown > 0) {
            scanCooldown--;
            return false;
        }
        // The random offset spreads recruits so their full scans do not land on the same tick.
        scanCooldown = SCAN_INTERVAL + recruit.m_217043_().m_188503_(SCAN_INTERVAL);

        AABB box = recruit.m_20191_().m_82400_(radius);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, this::isEnemy);

        // Sorting nearest first means that the first engageable candidate is also the nearest one.
        candidates.sort(Comparator.comparingDouble(recruit::m_20280_));

        // Prefer the nearest engageable enemy
        LivingEntity best = null;
        int checks = 0;
        for (LivingEntity e : candidates) {
            // Only the 8 nearest enemies are tested. If all 8 are rejected, the scan fails even
            // when a farther enemy could be engaged, and the cooldown has already been reset.
            if (checks++ >= 8) break; // cap engage checks per scan
            if (RecruitTargetStickiness.canEngage(recruit, e)) { best = e; break; }
        }
        if (best == null) return false;

        pending = best;
        pendingFromGroup = false;
        return true;
    }

    @Override
    public void m_8056_() {
        if (pending != null && pending.m_6084_()) {
            if (pendingFromGroup) {
                RecruitTargetStickiness.noteGroupAssignment(recruit, pending);
            }
            recruit.m_6710_(pending);
            ServerLevel level = (ServerLevel) recruit.m_9236_();
            VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
            if (group != null) {
                LivingEntity shared = group.sharedTarget;
                // The first recruit to find a target claims it for the group. The alert fires only
                // for that claim and is not repeated for recruits that follow.
                if (shared == null || !shared.m_6084_()) {
                    group.sharedTarget = pending;
                    group.targetFinder = recruit.m_20148_();
                    group.inCombat = true;
                    VillageEnemyAlert.onDetected(level, group, pending);
                }
            }
        }
        pending = null;
        pendingFromGroup = false;
    }

    @Override
    public boolean m_8045_() {
        // The goal never continues past start. Each engagement is a fresh m_8036_ check followed
        // by a single m_8056_.
        return false;
    }
}
