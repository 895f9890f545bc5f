/*
 * Finds positions to place mobs. A column resolver turns an x,z pair into a standing spot or null,
 * and searchOutward tries the centre and then rings of sample columns in present chunks.
 * isStandable requires empty collision at feet and head, no fluid at feet, head or below, and a
 * sturdy top face below; surface mode also rejects spots under the tower footprint or buried under
 * the median local surface. landSpotNear, partySpot, deploySpotAround and villageArrivalSpot stack
 * fallbacks on these checks, and some return a position that only has room for a body.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.structures.TowerFootprint;
import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public final class VRSpawn {
    /**
     * Half-height of the default feet search in spotNearHeight; firstBodyClearAtOrAbove scans
     * twice this, 16 blocks, upward.
     */
    private static final int VERTICAL_SEARCH = 8;

    private static final int LAND_SEARCH_RADIUS = 48;

    private static final int LAND_SEARCH_STEP = 6;

    private static final int LAND_SEARCH_MAX_SAMPLES_PER_RING = 16;

    /**
     * Party spots search only ±3 blocks around the anchor's y.
     */
    private static final int PARTY_VERTICAL_BAND = 3;

    /**
     * Feet more than this many blocks under the median local surface count as buried.
     */
    public static final int SURFACE_DEPTH_TOLERANCE = 5;

    /**
     * Distance of the four neighbour heightmap probes used by localSurfaceY.
     */
    private static final int SURFACE_PROBE_OFFSET = 2;

    @FunctionalInterface
    public interface ColumnResolver {
        BlockPos resolve(int x, int z);
    }

    private VRSpawn() {
    }

    public static BlockPos searchOutward(ServerLevel level, int cx, int cz, int maxRadius,
                                         ColumnResolver resolver) {
        if (level == null || resolver == null) {
            return null;
        }
        // Columns in chunks that the check reports as absent are skipped, not loaded, both here
        // and on the rings.
        if (level.m_7232_(cx >> 4, cz >> 4)) {
            BlockPos here = resolver.resolve(cx, cz);
            if (here != null) {
                return here;
            }
        }
        int ringStep = LAND_SEARCH_STEP;
        for (int ringRadius = ringStep; ringRadius <= maxRadius; ringRadius += ringStep) {
            // Samples are about the ring's circumference divided by 6, clamped to 8..16: radius 6
            // gives round(6.28) = 6, raised to 8, and radius 18 gives 19, capped at 16.
            int samples = Math.min(LAND_SEARCH_MAX_SAMPLES_PER_RING,
                    Math.max(8, (int) Math.round(2 * Math.PI * ringRadius / ringStep)));
            for (int i = 0; i < samples; i++) {
                double angle = 2 * Math.PI * i / samples;
                // Points are rounded to whole blocks, so neighbouring samples on small rings can
                // fall on the same column.
                int x = cx + (int) Math.round(Math.cos(angle) * ringRadius);
                int z = cz + (int) Math.round(Math.sin(angle) * ringRadius);
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                BlockPos spot = resolver.resolve(x, z);
                if (spot != null) {
                    return spot;
                }
            }
        }
        // Null when no present sample on any ring up to maxRadius resolved.
        return null;
    }

    public static BlockPos landSpotNear(ServerLevel level, int x, int centerY, int z) {
        // Each column is searched ±8 blocks around centerY in surface mode.
        return searchOutward(level, x, z, LAND_SEARCH_RADIUS,
                (px, pz) -> groundSpotNearHeight(level, px, centerY, pz));
    }

    public static boolean surfaceIsWater(ServerLevel level, int x, int z) {
        if (level == null || !level.m_7232_(x >> 4, z >> 4)) {
            return false;
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Tests the block just under the heightmap top for any fluid; it is false for an absent
        // chunk.
        return isWet(level, new BlockPos(x, y - 1, z));
    }

    /**
     * Samples up to 17 columns: the centre, 8 at radius/2 and 8 at radius, leaving out absent
     * chunks. If 12 of 17 present columns are dry, the result is 12/17, about 0.71. It returns -1
     * for a null level, a radius of 0 or less, or no present sample.
     */
    public static double landFraction(ServerLevel level, int cx, int cz, int radius) {
        if (level == null || radius <= 0) {
            return -1.0;
        }
        int land = 0;
        int known = 0;
        for (int ring = 0; ring <= 2; ring++) {
            int ringRadius = ring * radius / 2;
            int dirs = ring == 0 ? 1 : 8;
            for (int i = 0; i < dirs; i++) {
                double angle = 2 * Math.PI * i / dirs;
                int x = cx + (int) Math.round(Math.cos(angle) * ringRadius);
                int z = cz + (int) Math.round(Math.sin(angle) * ringRadius);
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                known++;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (!isWet(level, new BlockPos(x, y - 1, z))) {
                    land++;
                }
            }
        }
        return known == 0 ? -1.0 : (double) land / known;
    }

    public static BlockPos deploySpotAround(ServerLevel level, BlockPos center,
                                            double radius, double angle) {
        int tx = center.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
        int tz = center.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
        // The land search starts from the target's own height, so on a slope it can find ground at
        // the centre's level before the surface.
        BlockPos spot = landSpotNear(level, tx, center.m_123342_(), tz);
        if (spot != null) {
            return spot;
        }
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
        // The fallback checks only that feet and head are free at or above the heightmap top, not
        // support or fluid.
        return firstBodyClearAtOrAbove(level, tx, groundY, tz);
    }

    public static BlockPos groundSpotNearHeight(ServerLevel level, int x, int centerY, int z) {
        return groundSpotNearHeight(level, x, centerY, z, VERTICAL_SEARCH);
    }

    public static BlockPos groundSpotNearHeight(ServerLevel level, int x, int centerY, int z, int verticalSearch) {
        return spotNearHeight(level, x, centerY, z, verticalSearch, true);
    }

    public static BlockPos enclosedSpotNearHeight(ServerLevel level, int x, int centerY, int z) {
        return spotNearHeight(level, x, centerY, z, VERTICAL_SEARCH, false);
    }

    /**
     * Tries centreY first, then below and above at growing distance: with centreY 64 the order is
     * 64, 63, 65, 62, 66 and so on, so the lower spot wins a tie. A negative verticalSearch is
     * treated as 0.
     */
    private static BlockPos spotNearHeight(ServerLevel level, int x, int centerY, int z, int verticalSearch, boolean requireSurface) {
        for (int dy = 0; dy <= Math.max(0, verticalSearch); dy++) {
            for (int sign : (dy == 0 ? new int[]{0} : new int[]{-1, 1})) {
                BlockPos feet = new BlockPos(x, centerY + dy * sign, z);
                if (isStandable(level, feet, requireSurface)) {
                    return feet;
                }
            }
        }
        return null;
    }

    public static BlockPos partySpot(ServerLevel level, BlockPos anchor, int index, double spread) {
        if (anchor == null) {
            return null;
        }
        // Index 0 or less, or a null level, keeps the anchor itself, so the first party member
        // stands exactly there.
        if (level == null || index <= 0) {
            return anchor;
        }
        double maxRadius = Math.max(1.0, spread);
        for (int attempt = 0; attempt < 4; attempt++) {
            // Each retry moves 7 slots on, which changes both the angle and the distance.
            int slot = index + attempt * 7;
            // Distance grows with the square root of slot mod 24: with spread 4 and slot 6, dist =
            // 1 + 4·√0.25 = 3 and angle = 14.4 rad; slot 24 wraps back to dist 1.
            double dist = 1.0 + maxRadius * Math.sqrt((slot % 24) / 24.0);
            double angle = slot * 2.39996;
            int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            if (!level.m_7232_(x >> 4, z >> 4)) {
                continue;
            }
            BlockPos spot = groundSpotNearHeight(level, x, anchor.m_123342_(), z, PARTY_VERTICAL_BAND);
            if (spot != null) {
                return spot;
            }
        }
        // After four failed attempts the anchor is returned even if it is not standable.
        return anchor;
    }

    public static BlockPos villageArrivalSpot(ServerLevel level, BlockPos center) {
        if (level == null || center == null) {
            return center;
        }
        // Scanning starts one block above the ground height the tower footprint gives for this
        // centre.
        int baseY = com.example.villagerecruits.structures.TowerFootprint.groundY(center) + 1;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = (center.m_123341_() >> 4) + dx;
                int cz = (center.m_123343_() >> 4) + dz;
                if (!level.m_7232_(cx, cz)) {
                    // Fetches each chunk of the 3×3 around the centre that the check reports
                    // missing, since ringScan skips columns in absent chunks.
                    level.m_6325_(cx, cz);
                }
            }
        }
        // The first pass scans rings at baseY; the second scans at local terrain height and skips
        // tower columns; then the search continues through deploySpotAround from the centre with
        // radius 0.
        BlockPos spot = ringScan(level, center, baseY, false);
        if (spot != null) return spot;
        spot = ringScan(level, center, baseY, true);
        if (spot != null) return spot;
        BlockPos spiral = deploySpotAround(level, new BlockPos(center.m_123341_(), baseY, center.m_123343_()), 0.0, 0.0);
        if (spiral != null) return spiral;
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.m_123341_(), center.m_123343_());
        BlockPos last = firstBodyClearAtOrAbove(level, center.m_123341_(), Math.max(baseY, surfaceY), center.m_123343_());
        LogUtils.getLogger().warn("[VillageRecruits] villageArrivalSpot fell through to the last resort at centre {},{},{} (baseY={} surfaceY={}) -> {}",
                center.m_123341_(), center.m_123342_(), center.m_123343_(), baseY, surfaceY, last);
        return last;
    }

    private static BlockPos ringScan(ServerLevel level, BlockPos center, int baseY, boolean terrainY) {
        // Rings every 4 blocks from 4 to 24, with 8 compass points on each ring, for 48 columns in
        // all; the first standable spot wins.
        for (double ringRadius = 4.0; ringRadius <= 24.0; ringRadius += 4.0) {
            for (int step = 0; step < 8; step++) {
                double ang = step * Math.PI / 4.0;
                int x = center.m_123341_() + (int) Math.round(Math.cos(ang) * ringRadius);
                int z = center.m_123343_() + (int) Math.round(Math.sin(ang) * ringRadius);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                // Only terrain mode skips tower columns outright; the baseY pass relies on
                // isStandable's under-tower test instead.
                if (terrainY && com.example.villagerecruits.structures.TowerFootprint.isTowerColumn(new BlockPos(x, baseY, z))) continue;
                int y = terrainY ? localSurfaceY(level, x, z) : baseY;
                BlockPos g = groundSpotNearHeight(level, x, y, z);
                if (g != null) return g;
            }
        }
        return null;
    }

    public static boolean isStandable(ServerLevel level, BlockPos feet) {
        return isStandable(level, feet, true);
    }

    public static boolean isStandable(ServerLevel level, BlockPos feet, boolean requireSurface) {
        BlockPos head = feet.m_7494_();
        BlockPos below = feet.m_7495_();
        // Collision is checked before fluid, and a waterlogged floor fails through its fluid state
        // even when its top face is sturdy.
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        if (!level.m_8055_(head).m_60812_(level, head).m_83281_()) return false;
        if (isWet(level, feet) || isWet(level, head)) return false;
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) return false;
        if (isWet(level, below)) return false;

        // Enclosed mode stops here, which allows spots under the tower or deep below the surface.
        if (!requireSurface) return true;

        if (com.example.villagerecruits.structures.TowerFootprint.isUnderTower(feet)) return false;
        return !isBuried(level, feet);
    }

    public static boolean isBuried(ServerLevel level, BlockPos feet) {
        // With a median surface of 70, feet at 65 pass and feet at 64 count as buried.
        return feet.m_123342_() < localSurfaceY(level, feet.m_123341_(), feet.m_123343_()) - SURFACE_DEPTH_TOLERANCE;
    }

    /**
     * Takes the median of up to five heightmap heights, from the column and from four neighbours 2
     * blocks away, skipping absent chunks. Heights 60, 61, 61, 75, 62 sort to give 61, so one tall
     * neighbour or one hole does not shift it. With an even count, count/2 picks the upper middle.
     */
    private static int localSurfaceY(ServerLevel level, int x, int z) {
        int[] samples = new int[5];
        int count = 0;
        samples[count++] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int probeOffset = SURFACE_PROBE_OFFSET;
        int[][] around = {{-probeOffset, 0}, {probeOffset, 0}, {0, -probeOffset}, {0, probeOffset}};
        for (int[] d : around) {
            int px = x + d[0];
            int pz = z + d[1];
            if (!level.m_7232_(px >> 4, pz >> 4)) continue;
            samples[count++] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
        }
        java.util.Arrays.sort(samples, 0, count);
        return samples[count / 2];
    }

    public static boolean isWet(ServerLevel level, BlockPos pos) {
        // Any non-empty fluid state counts, including lava and waterlogged blocks.
        return !level.m_6425_(pos).m_76178_();
    }

    /**
     * Checks collision shapes only, not fluid or support.
     */
    public static boolean isBodyClear(ServerLevel level, BlockPos feet) {
        BlockPos head = feet.m_7494_();
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) return false;
        return level.m_8055_(head).m_60812_(level, head).m_83281_();
    }

    public static BlockPos firstBodyClearAtOrAbove(ServerLevel level, int x, int fromY, int z) {
        // Scans 17 heights from fromY to fromY+16; if none is clear it still returns fromY+16, so
        // the result may be obstructed.
        for (int dy = 0; dy <= VERTICAL_SEARCH * 2; dy++) {
            BlockPos feet = new BlockPos(x, fromY + dy, z);
            if (isBodyClear(level, feet)) return feet;
        }
        return new BlockPos(x, fromY + VERTICAL_SEARCH * 2, z);
    }
}
