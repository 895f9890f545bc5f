package com.example.villagerecruits.convoy;

import com.example.villagerecruits.data.ConvoySaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The runtime index of convoys in flight, with lookups by id, member, faction
 * and escorting player.
 */
public final class ConvoyData {

    private ConvoyData() {}

    /** All live convoys. */
    public static final List<Convoy> ACTIVE = new ArrayList<>();

    /** Next game tick a convoy may be dispatched, per key. */
    public static final Map<Long, Long> NEXT_DISPATCH = new HashMap<>();

    /** Set once the one-time legacy check has run. */
    public static boolean legacyChecked = false;

    /**
     * The raid sweep is reset alongside, so it does not carry state over from the emptied list.
     */
    public static void reset() {
        ACTIVE.clear();
        NEXT_DISPATCH.clear();
        legacyChecked = false;
        ConvoyRaids.resetSweep();
    }

    public static void markDirty(ServerLevel level) {
        // Any failure is swallowed, and the change is then simply not flagged for saving.
        try { ConvoySaveData.get(level).m_77762_(); } catch (Throwable ignored) {}
    }

    public static void ensureLoaded(ServerLevel level) {
        try { ConvoySaveData.get(level); } catch (Throwable ignored) {}
    }

    public static Convoy byId(UUID id) {
        if (id == null) return null;
        for (Convoy c : ACTIVE) if (c.id.equals(id)) return c;
        return null;
    }

    /** The convoy a given recruit is part of - as courier OR escort. */
    public static Convoy byMember(UUID entityId) {
        if (entityId == null) return null;
        for (Convoy c : ACTIVE) {
            // The courier is checked before escorts. If a recruit appears in two convoys, the
            // earlier one in ACTIVE wins.
            if (entityId.equals(c.courierId)) return c;
            if (c.escortIds.contains(entityId)) return c;
        }
        return null;
    }

    /** All convoys a faction owns. */
    public static List<Convoy> ofFaction(String factionId) {
        List<Convoy> out = new ArrayList<>();
        if (factionId == null) return out;
        for (Convoy c : ACTIVE) if (factionId.equals(c.ownerFactionId)) out.add(c);
        return out;
    }

    /**
     * The first travelling, unescorted convoy of the faction that left from the
     * given centre, or null.
     */
    public static Convoy bestUnescortedFrom(String factionId, long centerKey) {
        // factionId must not be null here, unlike in ofFaction(). The first match in list order is
        // returned, not the nearest.
        for (Convoy c : ACTIVE) {
            if (!c.travelling()) continue;
            if (c.escortPlayer != null) continue;
            if (!factionId.equals(c.ownerFactionId)) continue;
            if (c.origin == null || VillageFaction.centerKey(c.origin) != centerKey) continue;
            return c;
        }
        return null;
    }

    /**
     * The travelling, unescorted convoy of the faction to promise a new escort
     * contract against. Convoys that left from the given centre are preferred;
     * among equals, the one nearest {@code near} wins.
     */
    public static Convoy bestUnescortedFor(String factionId, long centerKey, BlockPos near) {
        Convoy best = null;
        boolean bestFromHere = false;
        double bestDist = Double.MAX_VALUE;

        for (Convoy c : ACTIVE) {
            if (!c.travelling()) continue;
            if (c.escortPlayer != null) continue;
            if (!factionId.equals(c.ownerFactionId)) continue;

            boolean fromHere = c.origin != null && VillageFaction.centerKey(c.origin) == centerKey;
            // A null position or reference point gives distance 0, which beats any positive
            // distance in the same tier.
            double dist = near == null || c.pos == null ? 0.0 : near.m_123331_(c.pos);

            if (best == null) {
                best = c; bestFromHere = fromHere; bestDist = dist;
            } else if (fromHere && !bestFromHere) {
                best = c; bestFromHere = true; bestDist = dist;
            } else if (fromHere == bestFromHere && dist < bestDist) {
                // Strict less-than: on equal distance the earlier convoy in ACTIVE stays.
                best = c; bestDist = dist;
            }
        }
        return best;
    }

    /** The convoy a player is escorting, or null. */
    public static Convoy escortedBy(UUID playerId) {
        if (playerId == null) return null;
        for (Convoy c : ACTIVE) if (playerId.equals(c.escortPlayer)) return c;
        return null;
    }
}
