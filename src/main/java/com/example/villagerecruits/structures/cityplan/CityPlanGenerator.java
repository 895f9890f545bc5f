package com.example.villagerecruits.structures.cityplan;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;

/**
 * Lays out a new {@link CityPlan}: the founding cross as primary roads and lots along both
 * sides of each arm, in an order drawn from the plan's seed.
 */
public final class CityPlanGenerator {

    private CityPlanGenerator() {}

    /** Lot size and the gap between a road and its lots. */
    private static final int PLOT_SIZE = 9;
    private static final int ROAD_GAP = 2;
    /** Lots kept clear of the tower along each arm, and past the lots beside the next arm. */
    private static final int FIRST_PLOT_OFFSET = PLOT_SIZE / 2 + ROAD_GAP + PLOT_SIZE + 1;

    /** Seed of a plan saved without one: derived from its center, so it stays stable. */
    public static long legacySeed(BlockPos center) {
        return center == null ? 0L : center.m_121878_() * 0x9E3779B97F4A7C15L;
    }

    /** A fresh plan for a faction's center, aiming at {@code targetPlots} lots. */
    public static CityPlan generate(String factionId, BlockPos center, int targetPlots) {
        CityPlan plan = new CityPlan(factionId, center);
        plan.seed = legacySeed(center);
        plan.plateauY = CityRoadPlanner.centerRoadY(center);
        plan.targetPlotCount = targetPlots;
        Random rnd = new Random(plan.seed);
        BlockPos start = new BlockPos(center.m_123341_(), plan.plateauY, center.m_123343_());
        List<BlockPos> tips = CityRoadPlanner.standaloneCrossTips(center);
        for (BlockPos tip : tips) plan.roads.add(new RoadSegment(start, tip, true));

        int half = PLOT_SIZE / 2;
        int off = half + ROAD_GAP;
        for (int street = 0; street < plan.roads.size(); street++) {
            RoadSegment road = plan.roads.get(street);
            int dx = Integer.signum(road.b.m_123341_() - road.a.m_123341_());
            int dz = Integer.signum(road.b.m_123343_() - road.a.m_123343_());
            for (int along = FIRST_PLOT_OFFSET; along + half <= CityRoadPlanner.CROSS_ARM; along += PLOT_SIZE + 1) {
                for (int side = -1; side <= 1; side += 2) {
                    int rx = start.m_123341_() + dx * along, rz = start.m_123343_() + dz * along;
                    Plot p = new Plot();
                    // The side offset is perpendicular to the road.
                    p.anchor = new BlockPos(rx + dz * side * off, plan.plateauY, rz + dx * side * off);
                    p.roadConnect = new BlockPos(rx, plan.plateauY, rz);
                    p.width = PLOT_SIZE;
                    p.depth = PLOT_SIZE;
                    p.streetIndex = street;
                    p.priority = along * 4 + rnd.nextInt(4);
                    plan.plots.add(p);
                }
            }
        }
        plan.plots.sort((a, b) -> Integer.compare(a.priority, b.priority));
        while (plan.plots.size() > targetPlots) plan.plots.remove(plan.plots.size() - 1);
        return plan;
    }
}
