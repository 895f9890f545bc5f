package com.example.villagerecruits.structures;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * World-block footprint of every placed tower, keyed by its centre
 * {@link VillageFaction#centerKey}.
 *
 * <p>Consumers:
 * <ul>
 *   <li>{@link #groundY} — the tower's base ground Y.</li>
 *   <li>{@link #overlapsTower} — whether a square around a point would reach the tower's
 *       footprint.</li>
 *   <li>{@link #isTowerColumn} — whether a block lies in a tower's occupied columns and
 *       vertical band.</li>
 * </ul>
 */
public final class TowerFootprint {

    private TowerFootprint() {}

    /** centerKey -> the tower's base Y, extent and occupied columns. */
    public static final Map<Long, Print> BY_CENTER = new HashMap<>();

    // World-chunk -> prints whose extent touches that chunk, so column queries only look at
    // prints near the queried chunk. Built lazily, invalidated on record/remove.
    private static Map<Long, List<Print>> byChunk = null;

    /** Extra half-extent around a centre whose tower has no recorded print. */
    private static final int HALF_XZ_FALLBACK = 8;

    /**
     * columns is a bit set with one bit per cell at index dx + dz*sizeX, stored in word idx>>6 at
     * bit idx&63. Example: sizeX 9, dx 2, dz 7 gives idx 65, which is word 1, bit 1.
     */
    public record Print(int minX, int minZ, int baseY, int sizeX, int sizeY, int sizeZ,
                        long[] columns) {
        /** True when world (x, z) is an occupied column of this tower's footprint. */
        public boolean occupies(int x, int z) {
            int dx = x - minX, dz = z - minZ;
            // Cells outside the recorded rectangle are never occupied, so the bit lookup can't
            // index past the array.
            if (dx < 0 || dz < 0 || dx >= sizeX || dz >= sizeZ) return false;
            int idx = dx + dz * sizeX;
            return (columns[idx >> 6] & (1L << (idx & 63))) != 0L;
        }
        /** True when world y lies in the tower's vertical band (a few blocks below the
         *  base up to its recorded height). */
        public boolean coversY(int y) {
            // The band reaches MAX_SCAN_HEIGHT/6 = 4 blocks below the base, the same value as
            // Y_SLACK_BELOW. Both ends are inclusive, e.g. base 64 with sizeY 10 covers 60..74.
            return y >= baseY - MAX_SCAN_HEIGHT / 6 && y <= baseY + sizeY;
        }
        /** True when world (x, y, z) is inside this tower's volume. */
        public boolean contains(BlockPos p) {
            return coversY(p.m_123342_()) && occupies(p.m_123341_(), p.m_123343_());
        }
    }

    /** Tallest column height scanned for a tower body. */
    private static final int MAX_SCAN_HEIGHT = 24;
    /** How far below the base Y a tower's vertical band reaches. */
    private static final int Y_SLACK_BELOW = MAX_SCAN_HEIGHT / 6;

    /**
     * Remember a just-placed tower's footprint.
     *
     * @param center the tower centre
     * @param origin the structure origin (min-corner)
     * @param size   the structure size
     */
    public static void record(ServerLevel level, BlockPos center, BlockPos origin, Vec3i size) {
        // Zero or negative sizes become 1, so the bit field and the loops never have zero length.
        int sizeX = Math.max(1, size.m_123341_());
        int sizeZ = Math.max(1, size.m_123343_());
        // Height is capped at MAX_SCAN_HEIGHT, which also caps the top of coversY.
        int sizeY = Math.min(Math.max(1, size.m_123342_()), MAX_SCAN_HEIGHT);
        // Bit field of occupied columns (1 bit per cell, sizeX*sizeZ): a column counts
        // when it holds any non-air block within the scanned height.
        long[] columns = new long[(sizeX * sizeZ + 63) >> 6];
        // The scan never goes above one below the value this level call returns.
        int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + sizeY - 1);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < sizeZ; dz++) {
            for (int dx = 0; dx < sizeX; dx++) {
                int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
                // Columns whose chunk isn't returned here stay unmarked, so they never count as
                // occupied.
                LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = origin.m_123342_(); y <= maxY; y++) {
                    probe.m_122178_(x, y, z);
                    if (!chunk.m_8055_(probe).m_60795_()) {
                        int idx = dx + dz * sizeX;
                        columns[idx >> 6] |= 1L << (idx & 63);
                        // One non-air block is enough to mark the column.
                        break;
                    }
                }
            }
        }
        // Recording the same centre again replaces the old print.
        BY_CENTER.put(VillageFaction.centerKey(center),
                new Print(origin.m_123341_(), origin.m_123343_(), origin.m_123342_(),
                        sizeX, sizeY, sizeZ, columns));
        // Every change to BY_CENTER drops the index so the next query rebuilds it.
        byChunk = null;
    }

    /** The recorded print for a tower centre, or {@code null} when that tower isn't in the
     *  registry. */
    public static Print of(BlockPos center) {
        return center == null ? null : BY_CENTER.get(VillageFaction.centerKey(center));
    }

    /** True when this world block lies in an occupied column of some tower and within its
     *  vertical band. */
    public static boolean isTowerColumn(BlockPos pos) {
        if (BY_CENTER.isEmpty()) return false;
        // Only prints whose rectangle touches this chunk are checked.
        List<Print> list = index().get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (list == null) return false;
        for (Print p : list) if (p.contains(pos)) return true;
        return false;
    }

    /** Column-wise {@link #isTowerColumn}: true when (x, z) is an occupied column of some
     *  tower, at any height. */
    public static boolean isTowerColumnAt(int x, int z) {
        if (BY_CENTER.isEmpty()) return false;
        List<Print> list = index().get(chunkKey(x >> 4, z >> 4));
        if (list == null) return false;
        for (Print p : list) if (p.occupies(x, z)) return true;
        return false;
    }

    /**
     * True only strictly below a tower's base Y, at any depth, in an occupied column.
     */
    public static boolean isUnderTower(BlockPos pos) {
        if (pos == null || BY_CENTER.isEmpty()) return false;
        List<Print> list = index().get(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (list == null) return false;
        for (Print p : list) {
            if (pos.m_123342_() >= p.baseY()) continue;
            if (p.occupies(pos.m_123341_(), pos.m_123343_())) return true;
        }
        return false;
    }

    /**
     * The tower's base ground Y as recorded. {@code null} centres give 0; unrecorded centres
     * fall back to {@code center.getY() - 1}.
     */
    public static int groundY(BlockPos center) {
        if (center == null) return 0;
        Print p = of(center);
        // An unrecorded centre at Y 70 gives 69.
        return p != null ? p.baseY() : center.m_123342_() - 1;
    }

    /**
     * True when a square of {@code half + margin} around {@code (ax, az)} reaches the tower's
     * footprint bounds. With no recorded footprint, falls back to a keep-clear box around the
     * centre.
     */
    public static boolean overlapsTower(BlockPos center, int ax, int az, int half, int margin) {
        Print p = of(center);
        if (p == null) return overlapsFallbackTower(center, ax, az, half, margin);
        // A negative half or margin counts as 0.
        int need = Math.max(0, half) + Math.max(0, margin);
        // Inclusive test against the whole rectangle, not just the occupied columns. Example: minX
        // 100 and sizeX 9 span x 100..108, so ax 95 overlaps only when need is at least 5.
        return ax + need >= p.minX() && ax - need <= p.minX() + p.sizeX() - 1
                && az + need >= p.minZ() && az - need <= p.minZ() + p.sizeZ() - 1;
    }

    private static boolean overlapsFallbackTower(BlockPos center, int ax, int az, int half, int margin) {
        if (center == null) return false;
        // The fallback box adds 8 per side: half 2 and margin 1 reach within 11 blocks of the
        // centre.
        int need = Math.max(0, half) + Math.max(0, margin) + HALF_XZ_FALLBACK;
        return Math.abs(ax - center.m_123341_()) <= need && Math.abs(az - center.m_123343_()) <= need;
    }

    /** The chunk index, built on first query after a registry mutation. */
    private static Map<Long, List<Print>> index() {
        Map<Long, List<Print>> idx = byChunk;
        if (idx != null) return idx;
        idx = new HashMap<>();
        for (Print p : BY_CENTER.values()) {
            int maxX = p.minX() + p.sizeX() - 1, maxZ = p.minZ() + p.sizeZ() - 1;
            // A print is listed under every chunk its rectangle spans. The >>4 floors negatives
            // too, so x -1 falls in chunk -1.
            for (int cx = p.minX() >> 4; cx <= maxX >> 4; cx++)
                for (int cz = p.minZ() >> 4; cz <= maxZ >> 4; cz++)
                    idx.computeIfAbsent(chunkKey(cx, cz), k -> new ArrayList<>()).add(p);
        }
        byChunk = idx;
        return idx;
    }

    private static long chunkKey(int cx, int cz) {
        // Same packing as the road noise cache: cx in the high 32 bits, cz masked into the low 32.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * BY_CENTER is public. Any change made to it outside record, remove or reset must call this,
     * or queries keep using the old index.
     */
    public static void invalidateIndex() { byChunk = null; }

    /** Drops a tower's footprint. */
    public static void remove(BlockPos center) {
        if (center == null) return;
        // The index is dropped only when something was actually removed.
        if (BY_CENTER.remove(VillageFaction.centerKey(center)) != null) byChunk = null;
    }

    public static void reset() {
        BY_CENTER.clear();
        byChunk = null;
    }
}
