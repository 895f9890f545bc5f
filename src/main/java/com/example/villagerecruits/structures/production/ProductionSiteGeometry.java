package com.example.villagerecruits.structures.production;

import com.example.villagerecruits.structures.workers.WorkerStructureProvider;
import com.example.villagerecruits.util.StorageBlocks;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Геометрия производственной постройки относительно якоря: где сундук, вода, вход и рабочая зона.
 * Всё читается из NBT-шаблона (список {@code blocks}) и кэшируется по ключу и повороту.
 */
public final class ProductionSiteGeometry {
    private ProductionSiteGeometry() {}

    // "ключ|поворот" → rel от якоря
    private static final ConcurrentMap<String, int[]> CHEST = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, int[]> AREA = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, int[]> WATER = new ConcurrentHashMap<>();
    private static final ConcurrentMap<String, int[]> ENTRANCE = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap cannot hold null, and a null from computeIfAbsent would store nothing, so
     * this marks a finished lookup that found nothing.
     */
    private static final int[] NONE = new int[0]; // пустой маркер = шаблон без нужного блока

    private static final int INSIDE_THE_DOOR = 2; // сдвиг от проёма двери внутрь, в клетках

    /**
     * Drops every cached result, including cached absences, so all lookups re-read their templates
     * afterwards.
     */
    public static void clearCache() {
        CHEST.clear();
        AREA.clear();
        WATER.clear();
        ENTRANCE.clear();
        FOOTPRINT.clear();
    }

    /** A local (rotation-0) template cell to the rel {@code [relx,rely,relz]} from the anchor in a
     *  {@code deg°} placement, given the template's {@code width × depth}. The one place this transform lives,
     *  shared by every lookup below so they always agree. */
    private static int[] cellToAnchorRel(int w, int d, int deg, int x, int y, int z) {
        boolean swap = deg == 90 || deg == 270;
        int nw = swap ? d : w;
        int nd = swap ? w : d;
        int rx, rz;
        // For example, w=3, d=5 at 90 maps cell (0,0) to rx=4, rz=0 in a 5-wide, 3-deep footprint.
        // Any angle other than 90, 180 or 270 takes the default branch and is not rotated.
        switch (deg) {
            case 90 -> {
                rx = d - 1 - z;
                rz = x;
            }
            case 180 -> {
                rx = w - 1 - x;
                rz = d - 1 - z;
            }
            case 270 -> {
                rx = z;
                rz = w - 1 - x;
            }
            default -> {
                rx = x;
                rz = z;
            }
        }
        int ox = (nw - 1) / 2;
        int oz = -(nd - 1) / 2;
        // Centres the rotated footprint on the anchor. nw=5 gives x from -2 to 2, and nw=4 gives
        // -2 to 1. nd=4 gives z from -1 to 2, because -(3)/2 truncates to -1.
        return new int[] {ox - (nw - 1 - rx), y, oz + rz};
    }

    /** Where this schematic's worker CHEST stands, world-absolute ({@code null} ⇒ no storage block in the template). */
    public static BlockPos chestPos(ServerLevel level, BlockPos anchor, String key, int deg) {
        int[] rel = chestRel(level, anchor, key, deg);
        return rel == null ? null : anchor.m_7918_(rel[0], rel[1], rel[2]);
    }

    /** Where the worker GRABS WATER, world-absolute, read from the template's blocks whose id contains
     *  {@code water} — {@code null} ⇒ no water in the schematic. */
    public static BlockPos waterPos(ServerLevel level, BlockPos anchor, String key, int deg) {
        int[] rel = waterRel(level, anchor, key, deg);
        return rel == null ? null : anchor.m_7918_(rel[0], rel[1], rel[2]);
    }

    /** Cached rel of the average of the template's water cells — read once per {@code key+deg}.
     *  Empty array ⇒ no water in the template. */
    private static int[] waterRel(ServerLevel level, BlockPos anchor, String key, int deg) {
        // Normalises any angle into 0..359, so -90 and 270 share one cache entry.
        int d4 = ((deg % 360) + 360) % 360;
        // Keyed only by key and angle, so the template is read with the first caller's level and
        // anchor and the result is reused for every anchor. NONE is cached too, so a missing
        // template stays missing until clearCache.
        int[] rel = WATER.computeIfAbsent(key + "|" + d4, k -> {
            CompoundTag nbt = nbtOf(level, anchor, key);
            // 9 is the NBT list type and 10 below is the compound type. A blocks tag of any other
            // type counts as no template.
            if (nbt == null || !nbt.m_128425_("blocks", 9)) return NONE;
            int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
            ListTag blocks = nbt.m_128437_("blocks", 10);
            // Average the water cells' local position.
            long sx = 0, sy = 0, sz = 0;
            int n = 0;
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                if (!b.m_128461_("block").contains("water")) continue;
                sx += b.m_128451_("x"); sy += b.m_128451_("y"); sz += b.m_128451_("z"); n++;
            }
            if (n == 0) return NONE;
            // Integer division truncates. The averaged cell need not hold water itself, e.g. with
            // two separate pools.
            return cellToAnchorRel(w, d, d4, (int) (sx / n), (int) (sy / n), (int) (sz / n));
        });
        return rel.length == 0 ? null : rel;
    }

    /** Cached rel of the template's worker chest cell (rel from anchor, already rotated),
     *  or {@code null} when the schematic has no storage block. {@code NONE} sentinel ⇒ none at all. */
    private static int[] chestRel(ServerLevel level, BlockPos anchor, String key, int deg) {
        int d4 = ((deg % 360) + 360) % 360;
        int[] rel = CHEST.computeIfAbsent(key + "|" + d4, k -> {
            CompoundTag nbt = nbtOf(level, anchor, key);
            if (nbt == null || !nbt.m_128425_("blocks", 9)) return NONE;
            int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
            ListTag blocks = nbt.m_128437_("blocks", 10);
            int[] fallback = null;
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                String id = b.m_128461_("block");
                if (!StorageBlocks.isStorageId(id)) continue;
                int[] rel2 = cellToAnchorRel(w, d, d4, b.m_128451_("x"), b.m_128451_("y"), b.m_128451_("z"));
                // The first id ending in chest wins at once. Otherwise the first other storage
                // block in list order is used.
                if (id.endsWith("chest")) return rel2;       // worker CHEST
                if (fallback == null) fallback = rel2;       // other storage block as backup
            }
            return fallback == null ? NONE : fallback;
        });
        return rel.length == 0 ? null : rel;
    }

    /** Where this schematic's worker ENTRANCE is (interior cell just inside the door), world-absolute.
     *  {@code null} ⇒ none. */
    public static BlockPos entrancePos(ServerLevel level, BlockPos anchor, String key, int deg) {
        int[] rel = entranceRel(level, anchor, key, deg);
        return rel == null ? null : anchor.m_7918_(rel[0], rel[1], rel[2]);
    }

    /** Door INTERIOR cell, derived from the template's own geometry: on a row just above the lowest one, look
     *  for contiguous openings on the edges of that row's bounding box, take the longest, and its middle cell,
     *  pushed 2 cells toward the interior. */
    private static int[] entranceRel(ServerLevel level, BlockPos anchor, String key, int deg) {
        int d4 = ((deg % 360) + 360) % 360;
        int[] rel = ENTRANCE.computeIfAbsent(key + "|" + d4, k -> {
            CompoundTag nbt = nbtOf(level, anchor, key);
            if (nbt == null || !nbt.m_128425_("blocks", 9)) return NONE;
            int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
            ListTag blocks = nbt.m_128437_("blocks", 10);
            if (blocks.isEmpty()) return NONE;
            int minY = Integer.MAX_VALUE;
            // Takes the lowest y over all blocks, and the door rows are counted up from it.
            for (int i = 0; i < blocks.size(); i++) minY = Math.min(minY, blocks.m_128728_(i).m_128451_("y"));
            // Try the rows 1–3 above the lowest one until an opening is found.
            for (int wy : new int[] {minY + 1, minY + 2, minY + 3}) {
                int[] found = gapAt(blocks, wy, w, d, d4);
                if (found != null) return found;
            }
            return NONE;
        });
        return rel.length == 0 ? null : rel;
    }

    private static int[] gapAt(ListTag blocks, int wy, int w, int d, int d4) {
        Set<Long> cells = new HashSet<>();
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            if (b.m_128451_("y") != wy) continue;
            int x = b.m_128451_("x"), z = b.m_128451_("z");
            // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z
            // from sign-extending over x.
            cells.add(((long) x << 32) | (z & 0xFFFFFFFFL));
            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
            z0 = Math.min(z0, z); z1 = Math.max(z1, z);
        }
        // This row needs at least two distinct x and two distinct z values, otherwise there is no
        // box with edges to scan.
        if (cells.isEmpty() || x1 <= x0 || z1 <= z0) return null;
        int bestLen = 0, bestX = 0, bestZ = 0, inX = 0, inZ = 0;
        for (int edge = 0; edge < 4; edge++) {
            int len = 0, sumA = 0;
            int steps = edge < 2 ? (z1 - z0 + 1) : (x1 - x0 + 1);
            // Runs one step past the edge with no cell, so a gap that reaches the far corner is
            // still closed and scored.
            for (int t = 0; t <= steps; t++) {
                Integer cx = null, cz = null;
                if (t < steps) switch (edge) {
                    case 0 -> { cx = x0;        cz = z0 + t; }   // west
                    case 1 -> { cx = x1;        cz = z0 + t; }   // east
                    case 2 -> { cx = x0 + t;    cz = z0;     }   // north
                    default -> { cx = x0 + t;   cz = z1;     }   // south
                }
                // A cell is open when this row has no entry for it. Corner cells belong to two
                // edges and are scanned twice.
                boolean open = cx != null && !cells.contains(((long) cx << 32) | (cz & 0xFFFFFFFFL));
                if (open) { len++; sumA += (edge < 2 ? cz : cx); }
                else {
                    // Strict > keeps the first of equally long gaps, in edge order west, east,
                    // north, south.
                    if (len > bestLen) {
                        bestLen = len;
                        // The average of the run's coordinates is its middle cell. A run at
                        // z=3,4,5 gives 12/3=4, and an even run 3,4 gives 3.
                        int mid = sumA / len;
                        switch (edge) {
                            case 0 -> { bestX = x0; bestZ = mid; inX = 1;  inZ = 0; }
                            case 1 -> { bestX = x1; bestZ = mid; inX = -1; inZ = 0; }
                            case 2 -> { bestX = mid; bestZ = z0; inX = 0; inZ = 1; }
                            default-> { bestX = mid; bestZ = z1; inX = 0; inZ = -1; }
                        }
                    }
                    len = 0; sumA = 0;
                }
            }
        }
        if (bestLen <= 0) return null;
        // middle cell of the gap, two tiles toward the interior, on the row where the gap was found
        return cellToAnchorRel(w, d, d4, bestX + inX * 2, wy, bestZ + inZ * 2);
    }

    /** This schematic's declared {@code work_area} as a world-absolute {@code [minX,minY,minZ,maxX,maxY,maxZ]}:
     *  the declared corners are template cells, rotated for a {@code deg°} placement and offset by the anchor.
     *  {@code null} ⇒ no declared area. */
    public static int[] areaBox(ServerLevel level, BlockPos anchor, String key, int deg) {
        int d4 = ((deg % 360) + 360) % 360;
        // The declared work_area is in template cells, so map its two corners through the same
        // single rotation as the chest; then corners can come out in any order — take min/max.
        int[] rel = AREA.computeIfAbsent(key + "|" + d4, k -> {
            int[] decl = ProductionStructurePool.areaOf(key);
            if (decl == null) return NONE;
            CompoundTag nbt = nbtOf(level, anchor, key);
            if (nbt == null) return NONE;
            int w = nbt.m_128451_("width"), d = nbt.m_128451_("depth");
            int[] a = cellToAnchorRel(w, d, d4, decl[0], decl[1], decl[2]);
            int[] b = cellToAnchorRel(w, d, d4, decl[3], decl[4], decl[5]);
            // Rotation can swap which corner is smaller, e.g. at 180 the minimum corner becomes
            // the maximum, so min/max is taken per axis.
            return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                              Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
        });
        if (rel.length == 0) return null;
        return new int[] {anchor.m_123341_() + rel[0], anchor.m_123342_() + rel[1], anchor.m_123343_() + rel[2],
                          anchor.m_123341_() + rel[3], anchor.m_123342_() + rel[4] + 0, anchor.m_123343_() + rel[5]};
    }

    /** Max(width,depth) footprint cells of the template under this key (cached per key). 11 fallback when NBT
     *  is missing. */
    public static int footprintSide(ServerLevel level, BlockPos anchor, String key) {
        // get then put is not atomic, so racing callers may both read the template and store the
        // same side.
        Integer cached = FOOTPRINT.get(key);
        if (cached != null) return cached;
        CompoundTag nbt = nbtOf(level, anchor, key);
        // The fallback 11 is cached as well, so a template that appears later is not seen until
        // clearCache.
        int side = nbt == null ? 11 : Math.max(nbt.m_128451_("width"), nbt.m_128451_("depth"));
        FOOTPRINT.put(key, side);
        return side;
    }

    /** Actual footprint [width, depth] in blocks for a {@code deg°} placement of this template (width/depth swap
     *  at 90/270). {@code [11,11]} when there's no NBT template. */
    public static int[] footprintWD(ServerLevel level, BlockPos anchor, String key, int deg) {
        CompoundTag nbt = nbtOf(level, anchor, key);
        // A missing or zero width reads as 1, so the footprint is never empty. Nothing is cached
        // here, and the template is read on every call.
        int w = nbt == null ? 11 : Math.max(1, nbt.m_128451_("width"));
        int d = nbt == null ? 11 : Math.max(1, nbt.m_128451_("depth"));
        int r = ((deg % 360) + 360) % 360;
        return (r == 90 || r == 270) ? new int[] {d, w} : new int[] {w, d};
    }

    /** Cached footprint side if already computed, else null — never parses NBT. */
    public static Integer cachedFootprintSide(String key) {
        // ConcurrentHashMap throws on a null key, so null is answered here.
        return key == null ? null : FOOTPRINT.get(key);
    }

    /**
     * Declared after clearCache, but initialised with the class before any method can run.
     */
    private static final ConcurrentMap<String, Integer> FOOTPRINT = new ConcurrentHashMap<>();

    private static CompoundTag nbtOf(ServerLevel level, BlockPos anchor, String key) {
        return WorkerStructureProvider.baseNbt(level, anchor, key);
    }
}
