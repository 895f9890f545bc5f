package com.example.villagerecruits.convoy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One convoy in flight. A convoy carries {@link #cargo cargo} from
 * {@link #origin} to {@link #destination}, walked by a courier recruit and
 * accompanied by escort recruits.
 */
public final class Convoy {

    public enum State { TRAVELLING, ARRIVED, LOST }

    public enum Purpose { RESUPPLY, ALLY_SUPPORT }

    public final UUID id;

    /** Faction whose resources this convoy carries. */
    public final String ownerFactionId;

    /** Faction receiving it - the owner, or an ally. */
    public final String destFactionId;

    public final Purpose purpose;

    public final BlockPos origin;
    public final BlockPos destination;

    public final List<ConvoyCargo.Line> cargo = new ArrayList<>();

    /** The recruit carrying the cargo, or null. */
    public UUID courierId;

    /** Recruits walking with the courier. */
    public final List<UUID> escortIds = new ArrayList<>();

    public State state = State.TRAVELLING;

    /** The convoy's current position; starts at {@link #origin}. */
    public BlockPos pos;

    public final long startedAt;
    public final long deadline;
    public final int etaTicks;

    /** Ticks counted on the convoy's abstract clock, against {@link #etaTicks}. */
    public int abstractTicks;

    /** The player escorting this convoy under an {@code ESCORT} contract, or null. */
    public UUID escortPlayer;
    public int raidersKilledByEscort;

    /** When raids against this convoy were last checked. */
    public long lastRaidCheck;

    /** Game tick after which the convoy may be forgotten; 0 when unset. */
    public long forgetAt;

    // --- transient movement watchdog (never persisted) ---------------------
    // The last spot progress was measured against, and when that measurement began.
    public transient BlockPos progressAt;
    public transient long progressSince;
    /** The waypoint the courier is currently being walked to, and how many walks
     *  have been spent on it without gaining ground. */
    public transient BlockPos leg;
    public transient int legTries;

    /** Where the courier was last seen standing still, since when, and its
     *  distance to the destination at that point. */
    public transient BlockPos stuckAt;
    public transient long stuckSince;
    public transient int stuckDestDist;

    /** Consecutive ticks the courier has spent fighting. */
    public transient long fightingTicks;

    public Convoy(UUID id,
                  String ownerFactionId,
                  String destFactionId,
                  Purpose purpose,
                  BlockPos origin,
                  BlockPos destination,
                  long startedAt,
                  long deadline,
                  int etaTicks) {
        this.id = id;
        this.ownerFactionId = ownerFactionId;
        this.destFactionId = destFactionId;
        this.purpose = purpose;
        this.origin = origin;
        this.destination = destination;
        // Starting at the origin makes progress() read 0 for a fresh convoy.
        this.pos = origin;
        this.startedAt = startedAt;
        this.deadline = deadline;
        // A zero or negative ETA is raised to 20, so clockFraction() never divides by zero and
        // every convoy takes at least 20 ticks on its clock.
        this.etaTicks = Math.max(20, etaTicks);
    }

    public boolean travelling() { return state == State.TRAVELLING; }

    /** Every recruit belonging to the convoy, courier first. */
    public List<UUID> allMembers() {
        // This is a new list, so callers may change it without touching escortIds. It is sized for
        // one courier plus the escorts.
        List<UUID> out = new ArrayList<>(1 + escortIds.size());
        if (courierId != null) out.add(courierId);
        out.addAll(escortIds);
        return out;
    }

    /** Fraction of the way there, measured from {@link #pos}. */
    public double progress() {
        // Endpoints less than one block apart count as already arrived, which avoids dividing by a
        // near-zero length.
        double total = Math.sqrt(origin.m_123331_(destination));
        if (total < 1.0) return 1.0;
        double left = Math.sqrt(pos.m_123331_(destination));
        // A convoy farther from the destination than the origin gives a negative raw value, so it
        // is clamped to 0; the result always stays in [0, 1].
        return Math.max(0.0, Math.min(1.0, 1.0 - left / total));
    }

    /** Fraction of the abstract clock consumed, capped at 1. */
    public double clockFraction() {
        if (etaTicks <= 0) return 1.0;
        return Math.min(1.0, abstractTicks / (double) etaTicks);
    }

    /** A point on the straight line between origin and destination at fraction
     *  {@code t}. Y is interpolated as well, since the two sites may sit at
     *  different heights. */
    public BlockPos lineAt(double t) {
        double x = origin.m_123341_() + (destination.m_123341_() - origin.m_123341_()) * t;
        double z = origin.m_123343_() + (destination.m_123343_() - origin.m_123343_()) * t;
        double y = origin.m_123342_() + (destination.m_123342_() - origin.m_123342_()) * t;
        // Each axis is rounded on its own. With origin x 0, destination x 10 and t 0.25, x is 2.5
        // and rounds to 3. A t outside [0, 1] extends past the endpoints.
        return new BlockPos((int) Math.round(x), (int) Math.round(y), (int) Math.round(z));
    }
}
