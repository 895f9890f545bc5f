package com.example.villagerecruits.structures.production;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registry of production structures: every subtype has its default key, {@link #register} adds datapack keys
 *  to it, {@link #keysFor} = the default + the datapack ones, {@link #pick} selects one by {@code t} ∈[0,1).
 *  {@link #subtypeOf} reverse-looks up any key, including datapack ones. */
public final class ProductionStructurePool {
    private ProductionStructurePool() {}

    /**
     * EnumMap is not thread-safe, so it is touched only inside the synchronized methods. BY_KEY
     * and AREA are read without the lock.
     */
    private static final Map<ProductionSubtype, List<String>> DATAPACK = new EnumMap<>(ProductionSubtype.class);
    private static final Map<String, ProductionSubtype> BY_KEY = new ConcurrentHashMap<>();
    /** key → declared work_area. */
    private static final Map<String, int[]> AREA = new ConcurrentHashMap<>();

    static { clearDatapack(); }

    /** Resets the datapack structures; the defaults remain. */
    public static synchronized void clearDatapack() {
        // Re-seeds BY_KEY with every default key, so defaults stay recognised after a clear.
        DATAPACK.clear();
        BY_KEY.clear();
        AREA.clear();
        for (ProductionSubtype s : ProductionSubtype.values()) BY_KEY.put(s.structureKey, s);
    }

    /** Registers a datapack structure: it joins the rotation of its {@code subtype} and becomes
     *  reverse-recognizable ({@link #subtypeOf}). A null subtype or empty key is ignored, as is the subtype's
     *  default key. */
    public static synchronized void register(ProductionSubtype sub, String key, int[] area) {
        if (sub == null || key == null || key.isEmpty()) return;
        if (key.equals(sub.structureKey)) return;     // the default key — not a datapack addition
        // A key registered twice is listed twice and gets a larger share in pick. BY_KEY keeps the
        // last subtype given.
        DATAPACK.computeIfAbsent(sub, s -> new ArrayList<>()).add(key);
        BY_KEY.put(key, sub);
        // The caller's array is stored as is. An area of any other length leaves an earlier one
        // for the key in place.
        if (area != null && area.length == 6) AREA.put(key, area);
    }

    /** All the keys of one subtype: the default + the datapack ones. */
    public static synchronized List<String> keysFor(ProductionSubtype sub) {
        List<String> out = new ArrayList<>();
        if (sub == null) return out;
        out.add(sub.structureKey);
        List<String> extra = DATAPACK.get(sub);
        if (extra != null) out.addAll(extra);
        return out;
    }

    /** Pick a structure by {@code t}∈[0,1) for {@code sub} (1 key ⇒ that one; null {@code sub} ⇒ null). */
    public static String pick(ProductionSubtype sub, double t) {
        List<String> keys = keysFor(sub);
        // The list is empty only for a null sub, so this returns null.
        if (keys.isEmpty()) return sub == null ? null : sub.structureKey;
        // Clamps t into [0, 0.999999]. With 3 keys, t=0.5 gives index 1 and t=1.0 gives 2. NaN
        // casts to 0, the first key.
        int i = (int) (Math.max(0, Math.min(0.999999, t)) * keys.size());
        return keys.get(Math.min(i, keys.size() - 1));
    }

    /** Subtype by key, from a default key or a registered datapack one; {@code null} ⇒ unknown. */
    public static ProductionSubtype subtypeOf(String key) {
        // BY_KEY is a ConcurrentHashMap, which throws on a null key.
        if (key == null) return null;
        ProductionSubtype s = BY_KEY.get(key);
        if (s != null) return s;
        return null;
    }

    /** Declared work_area ({@code [minX,minY,minZ,maxX,maxY,maxZ]}), or {@code null}. */
    public static int[] areaOf(String key) {
        return key == null ? null : AREA.get(key);
    }

    /** {@code true} if the key belongs to a known production subtype (the default or a datapack one). */
    public static boolean isProduction(String key) {
        return subtypeOf(key) != null;
    }
}
