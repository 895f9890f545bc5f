package com.example.villagerecruits.battles;

import net.minecraft.core.BlockPos;

/**
 * A declared battle that has not started yet.
 */
public final class PendingBattle {

    public final BattleKind kind;
    public final String attackerFactionId;
    public final String defenderFactionId;
    public final BlockPos attackerCenter;
    public final BlockPos defenderCenter;
    /** Where the fight will take place; may be {@code null}. */
    public final BlockPos site;

    public final long readyAt;
    /** Tick after which the battle is given up. */
    public final long giveUpAt;

    /**
     * Argument order differs from Battle's constructor: each faction id is followed by its centre,
     * then the site.
     */
    public PendingBattle(BattleKind kind, String attackerFactionId, BlockPos attackerCenter,
                         String defenderFactionId, BlockPos defenderCenter, BlockPos site,
                         long readyAt, long giveUpAt) {
        this.kind = kind;
        this.attackerFactionId = attackerFactionId;
        this.attackerCenter = attackerCenter;
        this.defenderFactionId = defenderFactionId;
        this.defenderCenter = defenderCenter;
        this.site = site;
        this.readyAt = readyAt;
        this.giveUpAt = giveUpAt;
    }

    public boolean involves(String factionId) {
        // Both faction ids must be non-null, because equals is called on them.
        return attackerFactionId.equals(factionId) || defenderFactionId.equals(factionId);
    }
}
