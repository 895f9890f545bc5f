package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.example.villagerecruits.structures.workers.WorkerBuildDispatcher;
import com.talhanation.workers.entities.BuilderEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * The village repairman: a second builder of the village that fills holes and craters around the
 * center. Each pass it heals the tower's foundation, uncovers buried lots, samples the ground for
 * holes ({@link HoleScanner}) and queues their fill cells for the repairman's {@link VRHoleFillGoal}.
 */
public final class VillageRepairManager {

    private VillageRepairManager() {}

    /** Persistent tag marking a builder as a village's repairman. */
    public static final String REPAIR_TAG = "VR_RepairCenter";
    /** Half-size of the square sampled for holes around a center. */
    private static final int SCAN_RADIUS = 48;
    /** Columns sampled per center and pass. */
    private static final int SAMPLES_PER_PASS = 24;
    /** Deepest hole filled. */
    private static final int MAX_DEPTH = 8;
    /** Blocks uncovered on lots per pass. */
    private static final int UNCOVER_PER_PASS = 16;
    /** Queued cells per center; scanning pauses while this many wait. */
    private static final int QUEUE_CAP = 600;

    /** centre (immutable) -> cells waiting to be filled. */
    private static final Map<BlockPos, Deque<HoleScanner.FillCell>> WORK = new HashMap<>();

    /** True when the builder is a village's repairman. */
    public static boolean isRepairman(BuilderEntity builder) {
        return VillageWorkerClaim.isClaimed(builder, REPAIR_TAG);
    }

    /** True when cells wait at this center. */
    public static boolean hasWork(BlockPos center) {
        Deque<HoleScanner.FillCell> q = WORK.get(center);
        return q != null && !q.isEmpty();
    }

    /** The next cell to fill at this center, or {@code null}. */
    public static HoleScanner.FillCell pollWork(BlockPos center) {
        Deque<HoleScanner.FillCell> q = WORK.get(center);
        return q == null ? null : q.pollFirst();
    }

    /** One repair pass over every online village center. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.REPAIR_BUILDER_ENABLED.get()) return;
        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            List<BlockPos> centers = new ArrayList<>();
            if (faction.center != null) centers.add(faction.center);
            if (faction.additionalCenters != null) centers.addAll(faction.additionalCenters);
            for (BlockPos c : centers) {
                if (c == null || !WorkerBuildDispatcher.isVillageOnline(level, c)) continue;
                repair(level, faction, c.m_7949_());
            }
        }
    }

    private static void repair(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (!assignRepairman(level, faction, center)) return; // nobody to do the work
        TowerFoundation.heal(level, center);
        CityPlan plan = CityPlanManager.getByCenter(center);
        if (plan != null) StructureUncover.sweep(level, plan, center, UNCOVER_PER_PASS);

        Deque<HoleScanner.FillCell> q = WORK.computeIfAbsent(center, c -> new ArrayDeque<>());
        if (q.size() >= QUEUE_CAP) return;
        Set<BlockPos> queued = new HashSet<>();
        for (HoleScanner.FillCell cell : q) queued.add(cell.pos());
        for (int i = 0; i < SAMPLES_PER_PASS && q.size() < QUEUE_CAP; i++) {
            int x = center.m_123341_() - SCAN_RADIUS + level.f_46441_.m_188503_(SCAN_RADIUS * 2 + 1);
            int z = center.m_123343_() - SCAN_RADIUS + level.f_46441_.m_188503_(SCAN_RADIUS * 2 + 1);
            if (!HoleScanner.isSeed(level, x, z)) continue;
            // Never fill under a tower.
            for (HoleScanner.FillCell cell : HoleScanner.planFill(level, x, z, MAX_DEPTH, TowerFootprint::isTowerColumn)) {
                if (queued.add(cell.pos())) q.addLast(cell);
            }
        }
    }

    /**
     * Makes sure the center has a repairman carrying the fill goal: a builder of the faction near
     * the center that is not the village's own builder. False when there is none.
     */
    private static boolean assignRepairman(ServerLevel level, VillageFaction faction, BlockPos center) {
        VillageBuilderManager.BuilderRecord rec = VillageBuilderManager.BUILDERS.get(center);
        UUID mainBuilder = rec == null ? null : rec.builderId;
        BuilderEntity chosen = null;
        for (BuilderEntity b : level.m_45976_(BuilderEntity.class, new AABB(center).m_82400_(SCAN_RADIUS))) {
            if (!b.m_6084_() || b.m_20148_().equals(mainBuilder)) continue;
            if (!VillageFactionManager.FAKE_OWNER.equals(b.getOwnerUUID())) continue;
            if (b.m_5647_() == null || !faction.id.equals(b.m_5647_().m_5758_())) continue;
            if (VillageWorkerClaim.isClaimed(b, VillageProductionManager.SITE_TAG)) continue; // a site's hand
            if (isRepairman(b) && VillageWorkerClaim.belongsTo(b, center, REPAIR_TAG)) { chosen = b; break; }
            if (chosen == null && !VillageWorkerClaim.isClaimed(b, REPAIR_TAG)) chosen = b;
        }
        if (chosen == null) return false;
        if (!isRepairman(chosen)) VillageWorkerClaim.claim(chosen, center, REPAIR_TAG);
        // A builder loaded again is a new entity without the goal, so his goals are asked, not a list of ids.
        if (chosen.f_21345_.m_148105_().stream().noneMatch(g -> g.m_26015_() instanceof VRHoleFillGoal)) {
            chosen.f_21345_.m_25352_(2, new VRHoleFillGoal(chosen, center));
        }
        return true;
    }
}
