package com.example.villagerecruits.structures;

import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.CityRoadPlanner;
import com.example.villagerecruits.structures.cityplan.RoadSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Plans the roads of a village into a {@link RoadPlan} and lays it on the server thread: the
 * unbuilt segments of the village's {@link CityPlan}, or the founding cross when it has none.
 * Only loaded columns are touched; a segment with unloaded columns stays unbuilt for a later try.
 */
final class RoadGenScheduler {

    private RoadGenScheduler() {}

    /** Queues the roads starting at {@code start} (the village center at road height). */
    static void submit(ServerLevel level, BlockPos start) {
        level.m_7654_().execute(() -> run(level, start));
    }

    private static void run(ServerLevel level, BlockPos start) {
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(start);
        List<RoadSegment> segments = new ArrayList<>();
        if (plan != null) {
            for (RoadSegment s : plan.roads) if (s != null && !s.built && s.a != null && s.b != null) segments.add(s);
        } else {
            for (BlockPos tip : CityRoadPlanner.standaloneCrossTips(start)) segments.add(new RoadSegment(start, tip, true));
        }
        for (RoadSegment seg : segments) {
            RoadPlan rp = new RoadPlan(level);
            boolean complete = planSegment(level, seg, rp, plan);
            apply(rp);
            seg.laidComplete = true;
            seg.built = complete;
        }
        if (plan != null && !segments.isEmpty()) CityPlanManager.markDirty(level);
    }

    /** Fills the plan's lists for one segment; false when a column was not loaded. */
    private static boolean planSegment(ServerLevel level, RoadSegment seg, RoadPlan rp, CityPlan plan) {
        int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
        int bx = seg.b.m_123341_(), bz = seg.b.m_123343_();
        int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
        int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        boolean complete = true;
        for (int i = 0; i <= len; i++) {
            int x = ax + sx * i, z = az + sz * i;
            if (!level.m_7232_(x >> 4, z >> 4)) { complete = false; continue; }
            // Keep the tower's own columns untouched.
            if (TowerFootprint.isTowerColumnAt(x, z)) continue;
            long column = BlockPos.m_121882_(x, 0, z);
            int water = RoadGround.waterSurfaceY(level, x, z);
            if (water != Integer.MIN_VALUE) {
                // Over water: a plank deck one above the surface, reusing an existing deck.
                int deck = RoadGround.existingBridgeDeckY(level, x, z);
                int y = deck != Integer.MIN_VALUE ? deck : water + 1;
                rp.plankBlocks.add(new BlockPos(x, y, z));
                if (plan != null) plan.bridgeDecks.put(column, y);
                continue;
            }
            int y = RoadGround.groundCenterY(level, x, z) - 1; // the ground block itself
            BlockPos road = new BlockPos(x, y, z);
            if (RoadProtectedTag.isProtected(level.m_8055_(road).m_60734_())) continue;
            rp.roadBlocks.add(road);
            for (int up = 1; up <= 2; up++) rp.clearBlocks.add(road.m_6630_(up));
            if (plan != null) plan.walkColumns.add(column);
        }
        return complete;
    }

    /** Places the planned blocks: dirt path on the ground, clears soft cover above, planks over water. */
    private static void apply(RoadPlan rp) {
        ServerLevel level = rp.level;
        for (BlockPos p : rp.clearBlocks) {
            var st = level.m_8055_(p);
            if (!st.m_60795_() && (RoadSoftTag.isSoft(st.m_60734_()) || RoadNaturalTag.isNatural(st.m_60734_())))
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        for (BlockPos p : rp.roadBlocks) {
            if (RoadNaturalTag.isNatural(level.m_8055_(p).m_60734_()))
                level.m_7731_(p, Blocks.f_152481_.m_49966_(), 3);
        }
        for (BlockPos p : rp.plankBlocks) {
            if (level.m_8055_(p).m_60795_()) level.m_7731_(p, Blocks.f_50705_.m_49966_(), 3);
        }
    }
}
