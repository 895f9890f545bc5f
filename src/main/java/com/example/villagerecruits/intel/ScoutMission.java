package com.example.villagerecruits.intel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One in-flight scouting expedition.
 *
 * Heavy state (the party's live entities) stays out of here: membership is
 * remembered as ids, so a member that died simply fails to resolve.
 */
public final class ScoutMission {

    public enum State {
        /** Party travelling to the target. */
        MARCHING,
        /** Scout reached the target. */
        ARRIVED,
        /** The mission failed. */
        FAILED
    }

    /**
     * A new random id for every instance, so two missions are never equal by id, even for the same
     * target.
     */
    public final UUID id = UUID.randomUUID();
    public final String observerFactionId;
    public final String targetFactionId;
    public final long targetCenterKey;
    public final BlockPos targetCenter;

    /** The party lead, or null if not set. */
    public UUID scoutId;
    /** Escort members sent to protect {@link #scoutId}. */
    public final List<UUID> escortIds = new ArrayList<>();

    public State state = State.MARCHING;
    /** Game time the mission was dispatched. */
    public final long startedAt;
    /** Game-time point after which the mission is written off. */
    public final long deadline;
    /** Estimated ticks to arrival. */
    public final int etaTicks;
    /** Ticks the party spent unloaded, counted virtually toward arrival. */
    public int abstractTicks;
    /** Where the scout was last seen loaded. */
    public BlockPos lastKnownPos;

    public ScoutMission(String observerFactionId, String targetFactionId, long targetCenterKey,
                        BlockPos targetCenter, long startedAt, int etaTicks, long deadline) {
        this.observerFactionId = observerFactionId;
        this.targetFactionId = targetFactionId;
        this.targetCenterKey = targetCenterKey;
        this.targetCenter = targetCenter;
        this.startedAt = startedAt;
        this.etaTicks = etaTicks;
        this.deadline = deadline;
    }

    /** Every member id, scout first. */
    public List<UUID> allMembers() {
        // Builds a new list on every call, so changes to it do not reach the mission. A null scout
        // is simply left out, and the escort then comes first.
        List<UUID> out = new ArrayList<>();
        if (scoutId != null) out.add(scoutId);
        out.addAll(escortIds);
        return out;
    }
}
