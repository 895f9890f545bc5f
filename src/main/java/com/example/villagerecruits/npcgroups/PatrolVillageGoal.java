package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.RoadSegment;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Patrol goal for one recruit of one faction. It hops between sampled street points of its group's
 * city plan. When there are no street points, it circles a 10..20 block ring around the group's
 * patrol center. All fields are per-recruit state, so each recruit needs its own instance.
 */
public class PatrolVillageGoal extends Goal {
    private final AbstractRecruitEntity recruit;
    private final String factionID;
    private int cooldown = 0;

    /**
     * Counts calls since the last issued move, and is shared by road and ring patrol. Reaching
     * TARGET_TIMEOUT forces a new waypoint even while a path is still running.
     */
    private int patrolTimeout = 0;
    private static final int TARGET_TIMEOUT = 200;

    // Cached group resolution
    private static final long RESOLVE_PERIOD = 20L; // ticks
    private VillageNPCGroupManager.NPCGroup cachedGroup;
    private long nextResolveGameTime = 0L;

    // Patrol area: streets within this horizontal radius of the group's patrol center.
    private static final double PATROL_RADIUS = 40.0;
    // Sample city-plan road segments every N blocks.
    private static final int ROAD_SAMPLE_STEP = 4;
    // Preferred waypoint spacing from current position: 5..26 blocks.
    private static final double NEAR_MIN = 5.0;
    private static final double NEAR_MAX = 26.0;
    // Rebuild the cached road-point list at most this often (or when center changes).
    private static final long ROAD_REBUILD_PERIOD = 200L;

    private List<BlockPos> roadPoints = Collections.emptyList();
    /**
     * Together with the empty list, this forces a build on the first call.
     */
    private long roadPointsCenterKey = Long.MIN_VALUE;
    private long nextRoadRebuild = 0L;
    private BlockPos currentTarget = null;
    // Previous waypoint: points close to it are excluded from the "near" band to avoid ahead/back ping-pong.
    private BlockPos prevTarget = null;

    public PatrolVillageGoal(AbstractRecruitEntity recruit, String factionID) {
        this.recruit = recruit;
        this.factionID = factionID;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Returns the faction's group near the recruit, re-resolved at most every {@link #RESOLVE_PERIOD} ticks.
     *
     * @param level server level
     * @return cached group (may be null if none nearby)
     */
    private VillageNPCGroupManager.NPCGroup getCorrectGroup(ServerLevel level) {
        long nowGt = level.m_46467_();
        // Between resolves, the cached value is returned unchanged, even a cached null. A group
        // appearing or vanishing is noticed up to RESOLVE_PERIOD ticks late.
        if (nowGt < nextResolveGameTime) return cachedGroup;
        nextResolveGameTime = nowGt + RESOLVE_PERIOD;

        VillageFaction faction = VillageFactionManager.getFaction(factionID);
        if (faction == null) { cachedGroup = null; return null; }

        // Use the faction center nearest to the recruit.
        BlockPos nearest = VillageFactionManager.getNearestCenterOfFaction(level, faction, recruit.m_20183_());
        if (nearest == null) { cachedGroup = null; return null; }

        // The 64-block search is around the nearest faction center, not around the recruit.
        cachedGroup = VillageNPCGroupManager.findVillageGroupNear(level, factionID, nearest, 64.0);
        return cachedGroup;
    }


    @Override
    public boolean m_8036_() {
        // Not for tactical squad members (they have their own orders)
        if (VillageSquadManager.isManaged(recruit.m_20148_())) return false;
        if (VillageCommanderManager.isCommanderArmy(recruit.m_20148_())) return false;

        ServerLevel level = (ServerLevel) recruit.m_9236_();
        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return false;

        // If group has a live shared target, stand down (combat/assist goals handle).
		LivingEntity st = group.sharedTarget;
		// A dead or removed shared target is cleared on the group itself. Every member's next
		// check then sees the group out of combat, not just this recruit.
		if (st != null) {
			if (!st.m_6084_() || st.m_213877_() || st.m_21224_()) {
				// Drop dead/removed refs immediately so patrol can resume.
				group.sharedTarget = null;
				group.targetFinder = null;
				group.inCombat = false;
				st = null;
			}
		}
        if (st != null) return false;

        // If this villager already has a live enemy target, stand down.
		LivingEntity own = recruit.m_5448_();
        // Only a living target that FactionTargeting counts as an enemy blocks patrol. A dead or
        // non-enemy target does not.
        if (own != null && own.m_6084_() && FactionTargeting.isEnemy(recruit, own)) return false;

        return true;
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) recruit.m_9236_();
        VillageNPCGroupManager.NPCGroup group = getCorrectGroup(level);
        if (group == null) return;

        // If anyone in the group acquired a target, stand down and let combat/assist goals handle it.
        if (group.sharedTarget != null) return;

        BlockPos center = group.patrolCenter;
        if (center == null) return;

        // Must run before the emptiness check. It may also clear currentTarget when the rebuilt
        // list no longer holds it.
        ensureRoadPoints(level, center);
        if (roadPoints.isEmpty()) {
            // No plan / road data -> organic ring fallback so patrol still works without plans.
            ringPatrol(level, center);
        } else {
            roadPatrol(level);
        }
    }

    // ---- Road patrol: hop between sampled city-plan street points ----

    private void roadPatrol(ServerLevel level) {
        patrolTimeout++;
        boolean stuckTimeout = patrolTimeout >= TARGET_TIMEOUT;

        // Still walking to current waypoint and not stuck -> keep going.
        if (currentTarget != null && !recruit.m_21573_().m_26571_() && !stuckTimeout) return;

        // Arrived / timed out / no target yet -> pick the next waypoint.
        pickRoadTarget(level);
    }

    /**
     * Picks the next road waypoint: a random street point 5..26 blocks away, skipping points close to
     * the previous waypoint, falling back to the nearest street point if none fits, then issues the
     * navigation target.
     */
    private void pickRoadTarget(ServerLevel level) {
        double cx = recruit.m_20185_(), cz = recruit.m_20189_();

        List<BlockPos> band = new ArrayList<>();
        BlockPos nearest = null;
        double nearestD2 = Double.MAX_VALUE;
        for (BlockPos p : roadPoints) {
            // Fluid points are excluded from both the band and the nearest fallback. So the chosen
            // point always passed this check.
            if (patrolSurfaceY(level, p.m_123341_(), p.m_123343_()) == Integer.MIN_VALUE) continue; // no fluid surfaces
            double dx = (p.m_123341_() + 0.5) - cx, dz = (p.m_123343_() + 0.5) - cz;
            double d2 = dx * dx + dz * dz;
            if (d2 < nearestD2) { nearestD2 = d2; nearest = p; }
            // Squared band: 25 <= d2 <= 676.
            if (d2 < NEAR_MIN * NEAR_MIN || d2 > NEAR_MAX * NEAR_MAX) continue;
            // Skip points close to the previous waypoint.
            if (prevTarget != null) {
                int pdx = p.m_123341_() - prevTarget.m_123341_(), pdz = p.m_123343_() - prevTarget.m_123343_();
                // A point near the previous waypoint can still become the nearest fallback,
                // because nearest is updated before these filters.
                if (pdx * pdx + pdz * pdz < 9) continue; // < 3 blocks from the old point
            }
            band.add(p);
        }

        BlockPos chosen;
        if (!band.isEmpty()) {
            chosen = band.get(recruit.m_217043_().m_188503_(band.size()));
        } else if (nearest != null) {
            chosen = nearest;
        } else {
            // patrolTimeout is not reset here, so every later call retries the pick until a point
            // becomes usable.
            return; // no usable road point
        }

        int ty = patrolSurfaceY(level, chosen.m_123341_(), chosen.m_123343_());
        if (ty == Integer.MIN_VALUE) {
            ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, chosen.m_123341_(), chosen.m_123343_());
        }
        recruit.m_21573_().m_26519_(chosen.m_123341_() + 0.5, ty, chosen.m_123343_() + 0.5, 1.0D);
        // Must read currentTarget before it is overwritten.
        prevTarget = currentTarget;
        currentTarget = chosen;
        patrolTimeout = 0;
    }

    /**
     * Surface Y at (x,z), or Integer.MIN_VALUE if the block below the surface holds a fluid.
     */
    private int patrolSurfaceY(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES ignores leaves, so a tree canopy is not taken as the surface.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos below = new BlockPos(x, top - 1, z);
        if (!level.m_8055_(below).m_60819_().m_76178_()) return Integer.MIN_VALUE; // fluid column
        return top;
    }

    // --- Road-point cache (rebuilt when the center changes or every ROAD_REBUILD_PERIOD ticks) ---

    private void ensureRoadPoints(ServerLevel level, BlockPos center) {
        long key = center.m_121878_();
        long now = level.m_46467_();
        // An empty list never counts as cached. A center with no plan or no usable roads is looked
        // up again on every call.
        if (key == roadPointsCenterKey && now < nextRoadRebuild && !roadPoints.isEmpty()) return;
        roadPointsCenterKey = key;
        nextRoadRebuild = now + ROAD_REBUILD_PERIOD;

        List<BlockPos> pts = new ArrayList<>();

        // Road waypoints come from the city plan of this patrol center.
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) {
            double maxR2 = PATROL_RADIUS * PATROL_RADIUS;
            // Only use built roads as waypoints. If none is built yet, fall back to the whole plan.
            boolean anyBuilt = false;
            for (RoadSegment s : plan.roads) {
                if (s != null && s.built) { anyBuilt = true; break; }
            }
            for (RoadSegment s : plan.roads) {
                if (s == null || s.a == null || s.b == null) continue;
                if (anyBuilt && !s.built) continue;
                sampleSegment(s, center, maxR2, pts);
            }
        }

        roadPoints = pts;

        // Equality is by coordinates. Dropping a stale waypoint makes roadPatrol pick a new one on
        // its next call. prevTarget is kept.
        if (currentTarget != null && !pts.contains(currentTarget)) currentTarget = null;
    }

    /** Sample a plan segment every {@link #ROAD_SAMPLE_STEP} blocks within the patrol radius. */
    private void sampleSegment(RoadSegment s,
            BlockPos center, double maxR2, List<BlockPos> out) {
        int ax = s.a.m_123341_(), az = s.a.m_123343_(), bx = s.b.m_123341_(), bz = s.b.m_123343_();
        int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
        // len is the longer axis extent. End b is sampled only when len is a multiple of
        // ROAD_SAMPLE_STEP, e.g. len 10 gives i = 0, 4, 8.
        int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        for (int i = 0; i <= len; i += ROAD_SAMPLE_STEP) {
            int x = ax + sx * i, z = az + sz * i;
            double ddx = x - center.m_123341_(), ddz = z - center.m_123343_();
            if (ddx * ddx + ddz * ddz > maxR2) continue;
            // Samples carry the center's Y, not the road's, so pickRoadTarget takes the real
            // height from the heightmap. Endpoints shared by segments are added twice, which
            // doubles their pick chance.
            out.add(new BlockPos(x, center.m_123342_(), z));
        }
    }

    // --- Organic ring patrol: fallback when the group has no road data ---

    private void ringPatrol(ServerLevel level, BlockPos center) {
        patrolTimeout++;
        final double MIN_DIST = 10.0;
        final double MAX_DIST = 20.0;
        final double MID_DIST = 15.0;

        double dx = recruit.m_20185_() - (center.m_123341_() + 0.5);
        double dz = recruit.m_20189_() - (center.m_123343_() + 0.5);
        double curDist = Math.sqrt(dx * dx + dz * dz);
        boolean outOfRing = curDist < MIN_DIST || curDist > MAX_DIST;
        boolean stuckTimeout = patrolTimeout >= TARGET_TIMEOUT;

        // The cooldown only holds back a new target while the recruit is inside the ring and not
        // stuck.
        if (cooldown > 0) {
            cooldown--;
            if (!outOfRing && !stuckTimeout) return;
        }

        if (outOfRing || stuckTimeout || recruit.m_21573_().m_26571_()) {
            // Within 0.5 blocks of the center the bearing is meaningless, so a random angle is
            // used.
            double baseAngle = curDist < 0.5 ? (recruit.m_217043_().m_188500_() * Math.PI * 2.0) : Math.atan2(dz, dx);
            double targetAngle;
            double targetDist;

            // Out of the ring: head back to 15 blocks along the current bearing, with a short
            // cooldown.
            if (outOfRing) {
                targetAngle = baseAngle;
                targetDist = MID_DIST;
                cooldown = 10 + recruit.m_217043_().m_188503_(10);
            } else {
                // Inside the ring: move a quarter turn's half (45 degrees) either way around the
                // center, to a random radius of 10..20 blocks.
                double step = (Math.PI / 4.0) * (recruit.m_217043_().m_188499_() ? 1.0 : -1.0);
                targetAngle = baseAngle + step;
                targetDist = MIN_DIST + recruit.m_217043_().m_188500_() * (MAX_DIST - MIN_DIST);
                cooldown = 40 + recruit.m_217043_().m_188503_(40);
            }

            int tx = center.m_123341_() + (int) Math.round(Math.cos(targetAngle) * targetDist);
            int tz = center.m_123343_() + (int) Math.round(Math.sin(targetAngle) * targetDist);
            // Unlike road points, ring targets get no fluid check.
            int ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            recruit.m_21573_().m_26519_(tx + 0.5, ty, tz + 0.5, 1.0D);
            patrolTimeout = 0;
        }
    }
}
