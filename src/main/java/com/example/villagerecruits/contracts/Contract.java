package com.example.villagerecruits.contracts;

import com.example.villagerecruits.economy.merchant.MerchantResources;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

/**
 * One mission on a noticeboard. Carries everything needed to describe, progress,
 * complete, expire and reward it. Type-specific meaning lives in the generic slots:
 * <ul>
 *   <li>{@link ContractType#BOUNTY}: {@code targetFactionId} is the faction whose soldiers are to be killed.</li>
 *   <li>{@link ContractType#HUNT}: {@code targetPlayer} (+name) is the wanted player.</li>
 *   <li>{@link ContractType#SUPPLY_RUN}/{@link ContractType#FACTORY_SUPPLY}: {@code resKey} names the good.</li>
 * </ul>
 * {@code progress} counts up to {@code goal}; reaching it makes the contract complete.
 * {@code takenBy} is the player who took the contract.
 */
public final class Contract {
    public final UUID id;
    public final ContractType type;
    /** Faction whose centre this job is posted at (the board's home). */
    public final String factionId;
    public final long centerKey;
    /** Target faction for BOUNTY. */
    public final String targetFactionId;
    /** Resource key for the two haul types. */
    public final String resKey;

    // Persisted state.
    public UUID targetPlayer;
    public String targetPlayerName;
    public final int goal;
    public final int rewardEmeralds;
    public final int rewardRep;
    public final long offerExpiresAt;
    public UUID takenBy;
    public int progress;
    /** Type-specific clock (game time). */
    public long deadline;
    /** Type-specific counter. */
    public int counter;

    public Contract(UUID id, ContractType type, String factionId, long centerKey,
                    String targetFactionId, String resKey, int goal,
                    int rewardEmeralds, int rewardRep, long offerExpiresAt) {
        this.id = id;
        this.type = type;
        this.factionId = factionId;
        this.centerKey = centerKey;
        this.targetFactionId = targetFactionId;
        this.resKey = resKey;
        // Goal is at least 1, so a new contract is never complete at progress 0. A goal of 0
        // becomes 1.
        this.goal = Math.max(1, goal);
        // Negative rewards are stored as 0.
        this.rewardEmeralds = Math.max(0, rewardEmeralds);
        this.rewardRep = Math.max(0, rewardRep);
        this.offerExpiresAt = offerExpiresAt;
    }

    public boolean isTaken() { return takenBy != null; }

    /**
     * Two contracts are the same KIND when their TYPE matches AND, for some types,
     * their per-instance subject matches:
     * <ul>
     *   <li>HUNT — the wanted player ({@code targetPlayer}).</li>
     *   <li>BOUNTY — the target faction ({@code targetFactionId}).</li>
     *   <li>All other types — the type alone.</li>
     * </ul>
     */
    public boolean sameKind(Contract o) {
        // Objects.equals treats two null subjects as equal, so two HUNTs with no target player are
        // the same kind.
        if (o == null || o.type != type) return false;
        switch (type) {
            case HUNT:   return Objects.equals(targetPlayer, o.targetPlayer);
            case BOUNTY: return Objects.equals(targetFactionId, o.targetFactionId);
            default:     return true;
        }
    }

    /**
     * Progress past the goal still counts as complete.
     */
    public boolean isComplete() { return progress >= goal; }

    /** 0..1 progress for the quest log. */
    public float fraction() { return goal <= 0 ? 1f : Math.min(1f, progress / (float) goal); }

    public String title() { return type.title(); }

    /** One-line description for the board. */
    public String description(ServerLevel level) {
        // This switch expression has no default, so a new ContractType needs a case here before it
        // compiles. objectiveLabel works the same way.
        return switch (type) {
            case HUNT -> "Wanted dead: " + wantedName() + ". They have wronged this village.";
            case BOUNTY -> "Kill " + goal + " soldiers of " + factionDisplay(level, targetFactionId) + ".";
            case CULL_MOBS -> "Kill " + goal + " hostile monsters near the village.";
            case NIGHT_WATCH -> "Stay inside the village from dusk until dawn.";
            case SUPPLY_RUN -> "Deliver " + goal + " " + resDisplay() + " to the Noble.";
            case FACTORY_SUPPLY -> "Deliver " + goal + " " + resDisplay() + " for the factory.";
            case BREAK_SIEGE -> "Kill " + goal + " besiegers inside the village while it is under assault.";
            case ESCORT -> "Ride with the village's supply convoy until it reaches the village it is bound for.";
        };
    }

    /** The wanted player's name, or a generic fallback. */
    public String wantedName() {
        return targetPlayerName == null || targetPlayerName.isEmpty() ? "an outlaw" : targetPlayerName;
    }

    /** The countable object name, e.g. "kills", "soldiers", "monsters". */
    public String objectiveLabel() {
        return switch (type) {
            case HUNT -> "kills";
            case BOUNTY, BREAK_SIEGE -> "soldiers";
            case CULL_MOBS -> "monsters";
            case NIGHT_WATCH -> "nights";
            case SUPPLY_RUN, FACTORY_SUPPLY -> resDisplay();
            case ESCORT -> "convoy";
        };
    }

    private String resDisplay() {
        MerchantResources.Res r = MerchantResources.byKey(resKey);
        // An unknown key shows the raw key, and a null key shows the text "null".
        return r != null ? r.display : String.valueOf(resKey);
    }

    /** A faction's scoreboard display name, or the raw id if the team is gone. */
    public static String factionDisplay(ServerLevel level, String factionId) {
        if (factionId == null || factionId.isEmpty()) return "someone";
        // Without a level there is no scoreboard to ask, so the raw id is shown.
        if (level == null) return factionId;
        PlayerTeam t = level.m_6188_().m_83489_(factionId);
        return t != null ? t.m_83364_().getString() : factionId;
    }

    // ---- persistence ----

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", id);
        t.m_128359_("Type", type.key());
        // A null faction is written as "", and load rejects an empty faction, so such a contract
        // is dropped on reload.
        t.m_128359_("Faction", factionId == null ? "" : factionId);
        t.m_128356_("Center", centerKey);
        if (targetFactionId != null) t.m_128359_("Target", targetFactionId);
        if (resKey != null) t.m_128359_("Res", resKey);
        t.m_128405_("Goal", goal);
        t.m_128405_("Emeralds", rewardEmeralds);
        t.m_128405_("Rep", rewardRep);
        t.m_128356_("Expires", offerExpiresAt);
        if (takenBy != null) t.m_128362_("TakenBy", takenBy);
        t.m_128405_("Progress", progress);
        t.m_128356_("Deadline", deadline);
        // Counter is written only when positive; a missing tag reads back as 0.
        if (counter > 0) t.m_128405_("Counter", counter);
        if (targetPlayer != null) t.m_128362_("Wanted", targetPlayer);
        if (targetPlayerName != null) t.m_128359_("WantedName", targetPlayerName);
        return t;
    }

    /** Rebuilds a contract from {@link #save()} output, or null if malformed. */
    public static Contract load(CompoundTag t) {
        if (t == null) return null;
        ContractType type = ContractType.byKey(t.m_128461_("Type"));
        // A contract with no known type or no id is dropped, not half built.
        if (type == null || !t.m_128403_("Id")) return null;
        String faction = t.m_128461_("Faction");
        if (faction.isEmpty()) return null;
        // The values read back go through the constructor again, so the goal and reward clamps
        // apply to saved data too.
        Contract c = new Contract(
                t.m_128342_("Id"), type, faction, t.m_128454_("Center"),
                t.m_128441_("Target") ? t.m_128461_("Target") : null,
                t.m_128441_("Res") ? t.m_128461_("Res") : null,
                t.m_128451_("Goal"),
                t.m_128451_("Emeralds"), t.m_128451_("Rep"), t.m_128454_("Expires"));
        if (t.m_128403_("TakenBy")) c.takenBy = t.m_128342_("TakenBy");
        // Progress read from disk is clamped to 0 or more.
        c.progress = Math.max(0, t.m_128451_("Progress"));
        c.deadline = t.m_128454_("Deadline");
        c.counter = Math.max(0, t.m_128451_("Counter"));
        if (t.m_128403_("Wanted")) c.targetPlayer = t.m_128342_("Wanted");
        if (t.m_128441_("WantedName")) c.targetPlayerName = t.m_128461_("WantedName");
        return c;
    }
}
