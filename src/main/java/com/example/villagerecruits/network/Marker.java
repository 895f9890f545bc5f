package com.example.villagerecruits.network;

import net.minecraft.core.BlockPos;

/**
 * One operational marker sent from the server to the client: a position, the owning faction,
 * a recruit count, a relation byte, a capital flag and staleness information.
 */
public class Marker {

    /**
     * These are the values the relation byte may carry. Sender and client must agree on them.
     */
    public static final byte REL_OWN = 0;
    public static final byte REL_ENEMY = 1;
    public static final byte REL_NEUTRAL = 2;
    public static final byte REL_ALLY = 3;

    public final BlockPos center;
    /** Owning faction id. */
    public final String factionId;
    public final int recruitCount;
    /** Relation from the viewer's perspective: REL_* constants. */
    public final byte relation;
    /** Whether the marker represents the faction's main settlement. */
    public final boolean capital;
    /** Stale: the marker hasn't been observed for a while. */
    public final boolean stale;
    /**
     * This is only meaningful when stale is set. The shorter constructors pass 0.
     */
    public final int secondsSinceSeen;

    /**
     * Start counts travel alongside current counts, so the client can show losses, for example 12
     * of 20 attackers left.
     */
    public record BattleMarker(BlockPos site, String attackerFactionId, String defenderFactionId, boolean battlefield,
            int attackers, int defenders, int attackersStart, int defendersStart, boolean attackersRouted,
            boolean defendersRouted, boolean armour) {}

    public record ConvoyMarker(BlockPos at, String ownerFactionId, String destFactionId, BlockPos destination,
            String cargo, int guards, int progress, byte relation, boolean owned, boolean escorted) {}

    /**
     * Builds a non-capital, non-stale marker with secondsSinceSeen 0.
     */
    public Marker(BlockPos center, String factionId, int recruitCount, byte relation) {
        this(center, factionId, recruitCount, relation, false, false, 0);
    }

    /**
     * Builds a marker that is not stale, with secondsSinceSeen 0.
     */
    public Marker(BlockPos center, String factionId, int recruitCount, byte relation, boolean capital) {
        this(center, factionId, recruitCount, relation, capital, false, 0);
    }

    public Marker(BlockPos center, String factionId, int recruitCount, byte relation, boolean capital, boolean stale,
            int secondsSinceSeen) {
        this.center = center;
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.relation = relation;
        this.capital = capital;
        this.stale = stale;
        this.secondsSinceSeen = secondsSinceSeen;
    }
}
