package com.example.villagerecruits.npcgroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Straßenpunkte und Patrouillenrouten entlang der Straßensegmente des
 * {@link com.example.villagerecruits.structures.cityplan.CityPlan} eines
 * Dorfes, je Dorfzentrum zwischengespeichert. Ohne Plan oder ohne gebautes
 * Segment dienen die Arme des Gründungskreuzes
 * ({@link com.example.villagerecruits.structures.cityplan.CityRoadPlanner})
 * als Ersatz.
 */
public final class VillagePatrolRoads {

    private VillagePatrolRoads() {}

    // Maximaler Abstand abgetasteter Straßenpunkte vom Dorfzentrum in sample().
    private static final double SAMPLE_RADIUS = 96.0;
    // Abstand der abgetasteten Punkte entlang eines Segments in Blöcken.
    private static final int ROAD_SAMPLE_STEP = 4;
    // Lebensdauer der Caches in Ticks.
    private static final long ROAD_REBUILD_PERIOD = 200L;

    private static final class Cache {
        long nextRebuild;
        List<BlockPos> points = Collections.emptyList();
    }

    /**
     * Keyed by the center's long key. An entry stays until invalidate() removes it; expiry only
     * forces a resample.
     */
    private static final java.util.Map<Long, Cache> BY_CENTER = new java.util.HashMap<>();

    public static List<BlockPos> roadPoints(ServerLevel level, BlockPos center) {
        if (center == null) return Collections.emptyList();

        long key = center.m_121878_();
        long now = level.m_46467_();
        Cache c = BY_CENTER.computeIfAbsent(key, k -> new Cache());
        // A cached empty list counts as stale. A village with no points is resampled on every
        // call, not once per ROAD_REBUILD_PERIOD.
        if (now < c.nextRebuild && !c.points.isEmpty()) return c.points;

        // The next rebuild is set before sampling. With a period of 200, a call at tick 1000
        // serves the cache until tick 1200.
        c.nextRebuild = now + ROAD_REBUILD_PERIOD;
        c.points = sample(level, center);
        return c.points;
    }

    /**
     * Liefert je Blatt des Baums der gebauten Straßensegmente eine Route als
     * Punktliste, von der Wurzel (über parentIndex) bis zum Blatt. Ohne Plan
     * oder ohne gebautes Segment werden die Arme des Gründungskreuzes geliefert.
     */
    public static List<List<BlockPos>> leafRoutes(ServerLevel level, BlockPos center) {
        if (center == null) return Collections.emptyList();

        long key = center.m_121878_();
        long now = level.m_46467_();
        RouteCache c = ROUTES_BY_CENTER.computeIfAbsent(key, k -> new RouteCache());
        // As in roadPoints(), an empty route list is never served from the cache.
        if (now < c.nextRebuild && !c.routes.isEmpty()) return c.routes;

        c.nextRebuild = now + ROAD_REBUILD_PERIOD;
        c.routes = sampleLeafRoutes(level, center);
        return c.routes;
    }

    // Ersatz ohne Plan: je Arm des Gründungskreuzes (CityRoadPlanner.standaloneCrossTips)
    // eine Route vom Zentrum bis zur Spitze.
    private static List<List<BlockPos>> foundingCrossRoutes(BlockPos center) {
        List<List<BlockPos>> routes = new ArrayList<>(4);
        for (BlockPos tip : com.example.villagerecruits.structures.cityplan.CityRoadPlanner.standaloneCrossTips(center)) {
            List<BlockPos> pts = new ArrayList<>();
            sampleRouteSegment(
                    new com.example.villagerecruits.structures.cityplan.RoadSegment(center, tip, true),
                    center, pts, true
            );
            if (!pts.isEmpty()) routes.add(pts);
        }
        return routes;
    }

    private static List<List<BlockPos>> sampleLeafRoutes(ServerLevel level, BlockPos center) {
        List<List<BlockPos>> routes = new ArrayList<>();
        com.example.villagerecruits.structures.cityplan.CityPlanManager.ensureLoaded(level);
        com.example.villagerecruits.structures.cityplan.CityPlan plan =
                com.example.villagerecruits.structures.cityplan.CityPlanManager.getByCenter(center);
        // Noch kein Plan: wie in sample() die Kreuzarme.
        if (plan == null) return foundingCrossRoutes(center);

        java.util.List<com.example.villagerecruits.structures.cityplan.RoadSegment> roads = plan.roads;
        int n = roads.size();
        if (n == 0) return foundingCrossRoutes(center);

        // Gebaut zählt nur ein Segment mit beiden Endpunkten.
        boolean[] built = new boolean[n];
        boolean anyBuilt = false;
        for (int i = 0; i < n; i++) {
            com.example.villagerecruits.structures.cityplan.RoadSegment s = roads.get(i);
            built[i] = s != null && s.built && s.a != null && s.b != null;
            if (built[i]) anyBuilt = true;
        }
        // Noch kein Segment gebaut: ebenfalls die Kreuzarme.
        if (!anyBuilt) return foundingCrossRoutes(center);

        int[] parent = new int[n];
        boolean[] hasBuiltChild = new boolean[n];
        for (int i = 0; i < n; i++) {
            parent[i] = -1;
            // Elternverweis nur übernehmen, wenn auch das Elternsegment gebaut ist.
            if (built[i]) {
                int p = roads.get(i).parentIndex;
                // If the parent index is out of range or points at an unbuilt segment, this
                // segment becomes the root of its own route.
                if (p >= 0 && p < n && built[p]) {
                    parent[i] = p;
                    hasBuiltChild[p] = true;
                }
            }
        }
        // Ein Blatt = gebaut, ohne gebautes Kind; guard schützt vor Zyklen.
        for (int i = 0; i < n; i++) {
            if (!built[i] || hasBuiltChild[i]) continue;
            List<Integer> chain = new ArrayList<>();
            int guard = 0;
            // guard allows at most n + 1 entries, so a parentIndex cycle ends the walk instead of
            // looping forever.
            for (int cur = i; cur >= 0 && guard++ <= n; cur = parent[cur]) chain.add(cur);
            Collections.reverse(chain); // Wurzel → Blatt
            List<BlockPos> pts = new ArrayList<>();
            for (int ci = 0; ci < chain.size(); ci++) {
                // Only the root adds its start point. When a child starts at its parent's end, the
                // joint is therefore listed once.
                sampleRouteSegment(roads.get(chain.get(ci)), center, pts, ci == 0);
            }
            if (!pts.isEmpty()) routes.add(pts);
        }
        return routes;
    }

    // Tastet ein Segment in ROAD_SAMPLE_STEP-Schritten auf Höhe des Zentrums ab;
    // der Endpunkt ist immer dabei, der Startpunkt nur bei includeStart.
    private static void sampleRouteSegment(
            com.example.villagerecruits.structures.cityplan.RoadSegment seg,
            BlockPos center,
            List<BlockPos> out,
            boolean includeStart
    ) {
        int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
        int bx = seg.b.m_123341_(), bz = seg.b.m_123343_();
        int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
        int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
        // Example: a=(0,0), b=(10,0). With the start, points fall at 0, 4 and 8, then b at 10
        // because 10 % 4 = 2. Without the start, they fall at 4, 8 and 10.
        int start = includeStart ? 0 : ROAD_SAMPLE_STEP;
        // Each step moves i blocks along every axis that differs, and len is the longer extent.
        for (int i = start; i <= len; i += ROAD_SAMPLE_STEP) {
            out.add(new BlockPos(ax + sx * i, center.m_123342_(), az + sz * i));
        }
        // If len is a multiple of the step, the loop already reached b. A zero-length segment
        // without its start adds nothing.
        if (len % ROAD_SAMPLE_STEP != 0) {
            out.add(new BlockPos(bx, center.m_123342_(), bz));
        }
    }

    private static List<BlockPos> sample(ServerLevel level, BlockPos center) {
        List<BlockPos> pts = new ArrayList<>();
        com.example.villagerecruits.structures.cityplan.CityPlanManager.ensureLoaded(level);
        com.example.villagerecruits.structures.cityplan.CityPlan plan =
                com.example.villagerecruits.structures.cityplan.CityPlanManager.getByCenter(center);
        // Noch kein Plan: nur die Arme des Gründungskreuzes.
        if (plan == null) {
            // The cross arms are not limited by SAMPLE_RADIUS.
            for (List<BlockPos> route : foundingCrossRoutes(center)) pts.addAll(route);
            return pts;
        }

        // Points farther than 96 blocks horizontally are dropped. An offset of (60, 80) gives
        // 10000, which is more than 9216.
        double maxR2 = SAMPLE_RADIUS * SAMPLE_RADIUS;
        // Sobald ein Segment gebaut ist, zählen nur noch gebaute Segmente;
        // vorher alle geplanten.
        boolean anyBuilt = false;
        for (com.example.villagerecruits.structures.cityplan.RoadSegment seg : plan.roads) {
            if (seg != null && seg.built) { anyBuilt = true; break; }
        }
        // A plan with an empty road list gives no points here, not the cross arms.
        for (com.example.villagerecruits.structures.cityplan.RoadSegment seg : plan.roads) {
            if (seg == null || seg.a == null || seg.b == null) continue;
            if (anyBuilt && !seg.built) continue;
            int ax = seg.a.m_123341_(), az = seg.a.m_123343_();
            int bx = seg.b.m_123341_(), bz = seg.b.m_123343_();
            int sx = Integer.signum(bx - ax), sz = Integer.signum(bz - az);
            int len = Math.max(Math.abs(bx - ax), Math.abs(bz - az));
            for (int i = 0; i <= len; i += ROAD_SAMPLE_STEP) {
                int x = ax + sx * i, z = az + sz * i;
                double ddx = x - center.m_123341_();
                double ddz = z - center.m_123343_();
                if (ddx * ddx + ddz * ddz > maxR2) continue;
                // Points carry the center's Y; nearestRoadOrBridge replaces it with the surface
                // height.
                pts.add(new BlockPos(x, center.m_123342_(), z));
            }
        }
        return pts;
    }

    /**
     * Oberflächenhöhe an (x, z) laut {@code MOTION_BLOCKING_NO_LEAVES}-Heightmap;
     * {@link Integer#MIN_VALUE}, wenn der Block darunter Flüssigkeit enthält.
     */
    public static int surfaceY(ServerLevel level, int x, int z) {
        int top = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        net.minecraft.core.BlockPos below = new net.minecraft.core.BlockPos(x, top - 1, z);
        // This checks the block just under the heightmap top, so points over water or any other
        // fluid are rejected.
        if (!level.m_8055_(below).m_60819_().m_76178_()) return Integer.MIN_VALUE;
        return top;
    }

    /**
     * Nächster Straßenpunkt aller Dörfer innerhalb von {@code maxDist} um
     * {@code from}, auf Oberflächenhöhe; nur in geladenen Chunks und nicht
     * über Flüssigkeit. {@code null}, wenn keiner gefunden wird.
     */
    public static BlockPos nearestRoadOrBridge(ServerLevel level, BlockPos from, double maxDist) {
        if (from == null) return null;
        // Nur Dörfer, deren Zentrum höchstens maxDist plus Abtastradius entfernt ist.
        double centerReach = maxDist + 96.0;
        double centerReach2 = centerReach * centerReach;
        // Starting at maxDist squared excludes points exactly at maxDist, and on equal distances
        // the first point found wins. Only horizontal distance counts.
        double best2 = maxDist * maxDist;
        BlockPos best = null;
        for (BlockPos center : com.example.villagerecruits.claim.VillageClaimIntegration
                .getAllCentersWithFactions(level).keySet()) {
            if (center == null) continue;
            double cdx = center.m_123341_() - from.m_123341_();
            double cdz = center.m_123343_() - from.m_123343_();
            if (cdx * cdx + cdz * cdz > centerReach2) continue;
            // This may resample every nearby village whose cache has expired.
            for (BlockPos p : roadPoints(level, center)) {
                double dx = p.m_123341_() - from.m_123341_();
                double dz = p.m_123343_() - from.m_123343_();
                double d2 = dx * dx + dz * dz;
                if (d2 >= best2) continue;
                // Nicht geladene Chunks überspringen, nicht nachladen.
                if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) continue;
                int y = surfaceY(level, p.m_123341_(), p.m_123343_());
                if (y == Integer.MIN_VALUE) continue;
                best2 = d2;
                best = new BlockPos(p.m_123341_(), y, p.m_123343_());
            }
        }
        return best;
    }

    private static final class RouteCache {
        long nextRebuild;
        List<List<BlockPos>> routes = Collections.emptyList();
    }

    private static final java.util.Map<Long, RouteCache> ROUTES_BY_CENTER = new java.util.HashMap<>();

    public static void invalidate(BlockPos center) {
        if (center != null) {
            // Both caches share this key, so one call drops points and routes together.
            BY_CENTER.remove(center.m_121878_());
            ROUTES_BY_CENTER.remove(center.m_121878_());
        }
    }
}
