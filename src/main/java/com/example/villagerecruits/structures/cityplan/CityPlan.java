package com.example.villagerecruits.structures.cityplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** The street layout of one village: its roads, its lots and the columns kept walkable. */
public class CityPlan {
    /** Owning faction. */
    public final String factionId;
    /** The village center (tower). */
    public final BlockPos center;
    /** How many lots the plan aims for. */
    public int targetPlotCount;
    /** Ground level the plan was laid out at. */
    public int plateauY;
    /** Seed of the layout, so a regenerated plan comes out the same. */
    public long seed;
    public final List<RoadSegment> roads = new ArrayList<>();
    public final List<Plot> plots = new ArrayList<>();
    /** Packed x/z columns ({@link BlockPos#m_121878_} at y 0) that roads keep clear. */
    public final Set<Long> walkColumns = new HashSet<>();
    /** Packed column -> deck Y of bridges laid over water. */
    public final Map<Long, Integer> bridgeDecks = new HashMap<>();

    /** An empty plan for a faction's center. */
    public CityPlan(String factionId, BlockPos center) {
        this.factionId = factionId;
        this.center = center;
    }

    /** The unbuilt lot to build next (lowest {@link Plot#priority} first), or {@code null} when none is left. */
    public Plot nextBuildablePlot() {
        Plot next = null;
        for (Plot p : plots) {
            if (p.built || p.anchor == null) continue;
            if (next == null || p.priority < next.priority) next = p;
        }
        return next;
    }
}
