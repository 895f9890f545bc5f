package com.example.villagerecruits.battles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One live engagement between two factions.
 *
 * <p>Casualties are detected by watching Recruits leave the level (see
 * {@code BattleCasualtyEvents}). Combatants are stored by id so the battle
 * survives a save/quit.
 */
public final class Battle {

    /**
     * Random for new battles; a saved battle keeps its id through a reload, so stored fallen ids
     * still match.
     */
    public final UUID id;
    public final BattleKind kind;

    public final String attackerFactionId;
    public final String defenderFactionId;
    /** Where the fight takes place. */
    public final BlockPos site;
    public final BlockPos attackerCenter;
    public final BlockPos defenderCenter;

    /**
     * Ids stay listed after they fall. Deaths are recorded only in fallen, so these lists give the
     * full roster.
     */
    public final List<UUID> attackers = new ArrayList<>();
    public final List<UUID> defenders = new ArrayList<>();
    /** Ids confirmed fallen this fight. Persisted across restarts. */
    public final Set<UUID> fallen = new HashSet<>();

    /** Live counts; recomputed from {@link #fallen} on load. */
    public int attackersAlive;
    public int defendersAlive;
    /** Troop counts when the battle began. */
    public int attackerStart;
    public int defenderStart;

    public final long startedAt;
    public final long deadline;

    /**
     * This is not saved. Finished battles are never written, so a reloaded battle always starts
     * again as FIGHTING.
     */
    public State state = State.FIGHTING;

    public enum State { FIGHTING, ATTACKER_WON, DEFENDER_WON, EXPIRED }

    public Battle(BattleKind kind, String attackerFactionId, String defenderFactionId,
                  BlockPos site, BlockPos attackerCenter, BlockPos defenderCenter,
                  long startedAt, long deadline) {
        this(UUID.randomUUID(), kind, attackerFactionId, defenderFactionId,
                site, attackerCenter, defenderCenter, startedAt, deadline);
    }

    /** Keeps the given id; used when loading a saved battle. */
    public Battle(UUID id, BattleKind kind, String attackerFactionId, String defenderFactionId,
                  BlockPos site, BlockPos attackerCenter, BlockPos defenderCenter,
                  long startedAt, long deadline) {
        this.id = id;
        this.kind = kind;
        this.attackerFactionId = attackerFactionId;
        this.defenderFactionId = defenderFactionId;
        this.site = site;
        this.attackerCenter = attackerCenter;
        this.defenderCenter = defenderCenter;
        this.startedAt = startedAt;
        this.deadline = deadline;
    }

    /**
     * Zero alive is not a rout. With a threshold of 3, 2 alive is routed, but 4 or 0 alive is not.
     */
    public boolean attackersRouted(int routThreshold) {
        return attackersAlive > 0 && attackersAlive <= routThreshold;
    }

    public boolean defendersRouted(int routThreshold) {
        return defendersAlive > 0 && defendersAlive <= routThreshold;
    }

    public boolean isOver() {
        return state != State.FIGHTING;
    }

    /** Everyone on either side. */
    public List<UUID> everyone() {
        // Builds a new list with attackers first, so editing the result leaves the battle's own
        // lists unchanged.
        List<UUID> out = new ArrayList<>(attackers.size() + defenders.size());
        out.addAll(attackers);
        out.addAll(defenders);
        return out;
    }
}
