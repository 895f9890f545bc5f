package com.example.villagerecruits.structures.workers;

import com.example.villagerecruits.faction.VillageFaction;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * A settlement's claim over a worker, stored in the entity's persistent NBT as the
 * {@link VillageFaction#centerKey} of the village center, plus helpers for looking up
 * records keyed by village center.
 *
 * <p>Overloads without a tag parameter use {@link #CENTER_TAG}.</p>
 */
public final class VillageWorkerClaim {
    /**
     * Changing this name loses every claim already saved on entities under it.
     */
    public static final String CENTER_TAG = "VR_WorkerCenter";

    private VillageWorkerClaim() {}

    public static boolean isClaimed(Entity e) {
        return isClaimed(e, CENTER_TAG);
    }

    public static void claim(Entity e, BlockPos center) {
        claim(e, center, CENTER_TAG);
    }

    public static boolean belongsTo(Entity e, BlockPos center) {
        return belongsTo(e, center, CENTER_TAG);
    }

    public static boolean claimedByAnother(Entity e, BlockPos center) {
        return claimedByAnother(e, center, CENTER_TAG);
    }

    // ==================================================================
    //  Overloads that take the NBT tag name as a parameter.
    // ==================================================================

    /** Is this worker carrying any village claim at all? */
    public static boolean isClaimed(Entity e, String tag) {
        return e != null && e.getPersistentData().m_128441_(tag);
    }

    /** Stamp a village claim, stored as the center key of {@code center}. */
    public static void claim(Entity e, BlockPos center, String tag) {
        if (e == null || center == null) return;
        // Claiming again overwrites any earlier claim under the same tag.
        e.getPersistentData().m_128356_(tag, VillageFaction.centerKey(center));
    }

    /**
     * Does this worker belong to the settlement headed by {@code center}? A worker carrying no
     * claim at all counts as belonging.
     */
    public static boolean belongsTo(Entity e, BlockPos center, String tag) {
        // A null entity or center never belongs, even though an unclaimed worker would.
        if (e == null || center == null) return false;
        if (!isClaimed(e, tag)) return true; // unclaimed -> belongs
        // Compare by center key, not by exact center block.
        return e.getPersistentData().m_128454_(tag) == VillageFaction.centerKey(center);
    }

    /**
     * Is this worker claimed by a different settlement? Unlike {@code !belongsTo}, this is false
     * for an unclaimed worker.
     */
    public static boolean claimedByAnother(Entity e, BlockPos center, String tag) {
        // Null entity or center also gives false here, so this and belongsTo can both be false.
        return e != null && center != null && isClaimed(e, tag) && !belongsTo(e, center, tag);
    }

    /** Clamps a {@code deadSince} stamp that lies in the future back to {@code now}. */
    public static long sanitizeDeadSince(long deadSince, long now) {
        // Example: deadSince 1200 with now 1000 gives 1000; stamps at or before now pass through
        // unchanged.
        return deadSince > now ? now : deadSince;
    }

    // ==================================================================
    //  Lookups in maps keyed by village center.
    // ==================================================================

    /** The record stored for {@code center}, matching by exact key or by center key. Null if none. */
    public static <R> R recordAt(Map<BlockPos, R> map, BlockPos center) {
        if (map == null || center == null) return null;
        // A key mapped to null is treated as missing and falls through to the center-key scan.
        R exact = map.get(center);
        if (exact != null) return exact; // fast path: exact key
        // Fallback: any key with the same center key.
        long key = VillageFaction.centerKey(center);
        // Linear scan; if several keys share the center key, whichever the map iterates first
        // wins.
        for (Map.Entry<BlockPos, R> e : map.entrySet()) {
            if (VillageFaction.centerKey(e.getKey()) == key) return e.getValue();
        }
        return null;
    }

    /**
     * Re-key {@code map} so the record for {@code center} sits under {@code center} itself, and
     * return it. If no exact key exists, every entry with the same center key is removed and the
     * first one found is stored again under an immutable copy of {@code center}.
     */
    public static <R> R canonicalise(Map<BlockPos, R> map, BlockPos center) {
        if (map == null || center == null) return null;
        R exact = map.get(center);
        if (exact != null) return exact;
        long key = VillageFaction.centerKey(center);
        R moved = null;
        Iterator<Map.Entry<BlockPos, R>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, R> e = it.next();
            if (VillageFaction.centerKey(e.getKey()) != key) continue;
            if (moved == null) moved = e.getValue();
            // Every matching entry is removed, so duplicates collapse into one record and the
            // others are discarded.
            it.remove();
        }
        // center is stored as an immutable copy so a mutable position passed in can't change the
        // key later.
        if (moved != null) map.put(center.m_7949_(), moved);
        return moved;
    }
}
