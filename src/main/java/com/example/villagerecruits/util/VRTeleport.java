/*
 * Moves players and other entities to target coordinates, first lifting Y through bodyClearY. A
 * non-player move whose destination fails destinationReady adds a VR_ARRIVAL ticket there. A
 * deferrable move also tickets the entity's current chunk and queues an Arrival in WAITING.
 * tickPending must then be called with each level to finish or drop these entries. move compares
 * visibility before and after: if an entity goes from visible to not, it logs a warning and, when
 * reverting is allowed, puts the entity back. Moves of 8 or more blocks on an axis resend the
 * position and retrack the entity.
 */
package com.example.villagerecruits.util;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class VRTeleport {

    private VRTeleport() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Per-axis distance threshold: a move from x=0 to x=8 reaches it and triggers forceSync and
     * retrack, while a move to x=7.9 does not.
     */
    private static final double RELATIVE_MOVE_RANGE = 8.0D;
    private static final int ARRIVAL_WAIT_TICKS = 100;
    /**
     * The ticket lives 40 ticks longer than the 100-tick wait (140 in all), so a chunk held at
     * queue time is still held when tickPending forces the move at the deadline.
     */
    private static final int ARRIVAL_TICKET_LIFESPAN = ARRIVAL_WAIT_TICKS + 40;
    private static final int ARRIVAL_TICKET_DISTANCE = 3;

    /**
     * One pending move: the target entity by UUID in a given level, and a deadline in that level's
     * game time.
     */
    private static final class Arrival {
        final ServerLevel level;
        final java.util.UUID id;
        final double x, y, z;
        final long deadline;

        Arrival(ServerLevel level, java.util.UUID id, double x, double y, double z, long deadline) {
            this.level = level;
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.deadline = deadline;
        }
    }

    /**
     * Tickets of this type are compared by the chunk's long key and expire on their own after
     * ARRIVAL_TICKET_LIFESPAN ticks.
     */
    private static final TicketType<ChunkPos> VR_ARRIVAL = TicketType.m_9465_(
            "village_recruits_arrival",
            Comparator.comparingLong(ChunkPos::m_45588_),
            ARRIVAL_TICKET_LIFESPAN);

    /**
     * Shared by every level; queueArrival keeps at most one entry per level and entity.
     */
    private static final List<Arrival> WAITING = new ArrayList<>();

    private static final int GHOST_WARN_CAP = 20;

    /**
     * Counts both cancelled and abandoned teleport warnings against GHOST_WARN_CAP; only reset
     * sets it back to zero.
     */
    private static int ghostWarnings = 0;

    private static final int MAX_LIFT = 8;

    /**
     * Players are moved at once and are never queued or reverted, and the current rotation values
     * are passed through unchanged.
     */
    public static void teleportPlayer(ServerLevel level, ServerPlayer p, double x, double y, double z) {
        if (p == null || level == null) return;
        if (p.m_20159_()) p.m_8127_();
        if (p.m_20160_()) p.m_20153_();

        double safeY = bodyClearY(level, x, y, z);
        p.m_8999_(level, x, safeY, z, p.m_146908_(), p.m_146909_());
        p.m_20256_(Vec3.f_82478_);
    }

    // Lifts the target Y to the first spot where the body fits, but never more than MAX_LIFT blocks.
    private static double bodyClearY(ServerLevel level, double x, double y, double z) {
        if (level == null) return y;
        try {
            int bx = Mth.m_14107_(x);
            int bz = Mth.m_14107_(z);
            int by = Mth.m_14107_(y);
            BlockPos feet = new BlockPos(bx, by, bz);
            // When the body already fits at the target, the original fractional y is returned
            // untouched.
            if (VRSpawn.isBodyClear(level, feet)) return y;

            BlockPos clear = VRSpawn.firstBodyClearAtOrAbove(level, bx, by, bz);
            if (clear == null) return y;

            int lift = clear.m_123342_() - by;
            // Example: by=64 and the first clear spot at 70 gives lift 6, so 70.0 is returned; a
            // clear spot at 73 gives lift 9, which exceeds 8, so the requested y is kept.
            if (lift > MAX_LIFT) return y;
            return clear.m_123342_();
        } catch (Throwable t) {
            return y;
        }
    }

    public static void hardTeleport(ServerLevel level, Entity e, double x, double y, double z) {
        teleport(level, e, x, y, z, true);
    }

    /**
     * Never queues and never reverts, but a non-player whose destination is not ready still gets
     * the destination ticket before moving.
     */
    public static void hardTeleportNow(ServerLevel level, Entity e, double x, double y, double z) {
        teleport(level, e, x, y, z, false);
    }

    private static void teleport(ServerLevel level, Entity e, double x, double y, double z, boolean deferrable) {
        if (e == null) return;
        if (e.m_20159_()) e.m_8127_();
        if (e.m_20160_()) e.m_20153_();

        // Players, calls with a null level, and ready destinations skip the wait entirely.
        if (level != null && !(e instanceof ServerPlayer) && !destinationReady(level, x, z)) {
            holdArrival(level, x, z);
            if (deferrable) {
                // Keep the entity's current chunk loaded too, and move it once the destination is ready.
                holdArrival(level, e.m_20185_(), e.m_20189_());
                queueArrival(level, e, x, y, z);
                return;
            }

        }

        move(level, e, x, y, z, deferrable);
    }

    /**
     * Only x and z matter. A failed check counts as ready, so an error cannot keep a move waiting.
     */
    private static boolean destinationReady(ServerLevel level, double x, double z) {
        try {
            return level.m_143340_(BlockPos.m_274561_(x, 0.0D, z));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Failures are swallowed, and the move then goes ahead without a ticket.
     */
    private static void holdArrival(ServerLevel level, double x, double z) {
        try {
            ChunkPos cp = new ChunkPos(BlockPos.m_274561_(x, 0.0D, z));
            level.m_7726_().m_8387_(VR_ARRIVAL, cp, ARRIVAL_TICKET_DISTANCE, cp);
        } catch (Throwable ignored) {

        }
    }

    private static void move(ServerLevel level, Entity e, double x, double y, double z, boolean allowRevert) {
        double fromX = e.m_20185_();
        double fromY = e.m_20186_();
        double fromZ = e.m_20189_();

        // With a null level the entity counts as visible, but the check below also needs a
        // non-null level, so no revert can happen then.
        boolean wasVisible = (level == null) || isVisible(level, e);

        // Done here, so both immediate moves and moves queued through tickPending get the lift.
        y = bodyClearY(level, x, y, z);

        e.m_6021_(x, y, z);
        e.m_20256_(Vec3.f_82478_);
        e.f_19812_ = true;

        // Only a change from visible to invisible counts; an entity that was already invisible is
        // left at the target.
        if (level != null && wasVisible && !isVisible(level, e)) {
            warnGhost(e, x, y, z);
            if (allowRevert) {
                e.m_6021_(fromX, fromY, fromZ);
                e.m_20256_(Vec3.f_82478_);
                e.f_19812_ = true;

                // The early return skips the range check, so a reverted entity is not retracked.
                forceSync(level, e);
                return;
            }

        }

        // Uses the position after the lift, so a lift can push a short move over the threshold.
        if (beyondRelativeRange(fromX, fromY, fromZ, e.m_20185_(), e.m_20186_(), e.m_20189_())) {
            forceSync(level, e);
            retrack(level, e);
        }
    }

    // Re-registers the entity with the chunk tracker so clients pick it up at the new position.
    private static void retrack(ServerLevel level, Entity e) {
        // Players are skipped, and any failure is swallowed.
        if (level == null || e == null || e instanceof ServerPlayer || e.m_213877_()) return;
        try {
            ServerChunkCache scc = level.m_7726_();

            scc.m_8443_(e);
            scc.m_8463_(e);
        } catch (Throwable ignored) {

        }
    }

    private static boolean isVisible(ServerLevel level, Entity e) {
        try {
            // A failed lookup counts as visible, so errors never trigger a revert.
            return e.m_213877_() || level.m_6815_(e.m_19879_()) != null;
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean beyondRelativeRange(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
        return Math.abs(toX - fromX) >= RELATIVE_MOVE_RANGE
                || Math.abs(toY - fromY) >= RELATIVE_MOVE_RANGE
                || Math.abs(toZ - fromZ) >= RELATIVE_MOVE_RANGE;
    }

    private static void queueArrival(ServerLevel level, Entity e, double x, double y, double z) {
        java.util.UUID id = e.m_20148_();
        // A newer request replaces an older one for the same entity in the same level, so the last
        // target wins.
        WAITING.removeIf(a -> a.level == level && a.id.equals(id));
        WAITING.add(new Arrival(level, id, x, y, z, level.m_46467_() + ARRIVAL_WAIT_TICKS));
    }

    /**
     * Meant to run every tick for each level; it only handles entries for the level it is given.
     */
    public static void tickPending(ServerLevel level) {
        if (WAITING.isEmpty() || level == null) return;
        long now = level.m_46467_();
        Iterator<Arrival> it = WAITING.iterator();
        while (it.hasNext()) {
            Arrival a = it.next();
            if (a.level != level) continue;

            Entity e = level.m_8791_(a.id);
            // A missing entity stays queued until the deadline, then is dropped with a warning and
            // never moved.
            if (e == null || !e.m_6084_()) {

                if (now >= a.deadline) {
                    it.remove();
                    if (ghostWarnings < GHOST_WARN_CAP) {
                        ghostWarnings++;
                        LOG.warn("[village_recruits] pending teleport abandoned: {} never came"
                                + " back into a loaded chunk before the deadline; it stays where"
                                + " it was", a.id);
                    }
                }
                continue;
            }

            // Example: queued at game time 1000 gives deadline 1100; at 1100 the entity is moved
            // even if the destination is still not ready.
            if (!destinationReady(level, a.x, a.z) && now < a.deadline) continue;
            it.remove();
            move(level, e, a.x, a.y, a.z, true);
        }
    }

    /**
     * Clears entries for every level; tickets already added are not removed here and expire after
     * their lifespan.
     */
    public static void reset() {
        WAITING.clear();
        ghostWarnings = 0;
    }

    private static void warnGhost(Entity e, double x, double y, double z) {
        if (ghostWarnings >= GHOST_WARN_CAP) return;
        ghostWarnings++;
        LOG.warn("[village_recruits] teleport cancelled: {} would have gone invisible"
                + " (destination {} {} {} left it untracked); put back where it started",
                e.m_6095_().m_20675_(), (int) x, (int) y, (int) z);
    }

    public static void forceSync(ServerLevel level, Entity e) {
        // Unlike the other helpers, this one catches nothing, so failures reach the caller.
        if (level == null || e == null) return;
        ServerChunkCache scc = level.m_7726_();
        scc.m_8394_(e, new ClientboundTeleportEntityPacket(e));
    }
}
