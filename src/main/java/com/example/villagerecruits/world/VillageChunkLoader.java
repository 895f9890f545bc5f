package com.example.villagerecruits.world;

import com.example.villagerecruits.profiler.VillageLoadTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Keeps the chunks around a village (or a battle field, or a convoy) loaded for a while:
 * {@link #hold} takes or extends a chunk ticket, {@link #tick} releases the expired ones. Each
 * hold is reported to {@link VillageLoadTracker}.
 */
public final class VillageChunkLoader {

    private VillageChunkLoader() {}

    /** Ticket radius around the held chunk: enough for the entities of a village to tick. */
    private static final int RADIUS = 2;

    private static final TicketType<ChunkPos> VR_HOLD = TicketType.m_9465_(
            "village_recruits_hold", Comparator.comparingLong(ChunkPos::m_45588_), 0);

    /** One held chunk: who holds it, since when, until when. */
    private static final class Hold {
        final ChunkPos chunk;
        String reason;
        final long since;
        long lastRenew;
        long until;

        Hold(ChunkPos chunk, String reason, long now, long until) {
            this.chunk = chunk;
            this.reason = reason;
            this.since = now;
            this.lastRenew = now;
            this.until = until;
        }
    }

    private static final Map<Long, Hold> HOLDS = new HashMap<>();

    /** Who holds this chunk and for how many more ticks, or {@code null} when nobody does. */
    public static String holderOf(ChunkPos chunk, long now) {
        Hold h = HOLDS.get(chunk.m_45588_());
        return h == null ? null : h.reason + " (" + Math.max(0L, h.until - now) + " ticks left)";
    }

    /**
     * Keeps the chunk of {@code pos} loaded for at least {@code ticks} more ticks. A second hold
     * on the same chunk extends it and takes over its reason.
     */
    public static void hold(ServerLevel level, BlockPos pos, long ticks, String reason) {
        if (level == null || pos == null || ticks <= 0) return;
        ChunkPos chunk = new ChunkPos(pos);
        long now = level.m_46467_();
        Hold h = HOLDS.get(chunk.m_45588_());
        if (h == null) {
            h = new Hold(chunk, reason, now, now + ticks);
            HOLDS.put(chunk.m_45588_(), h);
            level.m_7726_().m_8387_(VR_HOLD, chunk, RADIUS, chunk);
            VillageLoadTracker.onHoldAcquired(level, chunk, reason, ticks);
            return;
        }
        h.until = Math.max(h.until, now + ticks);
        // Renewals are frequent; only a change of holder or a long silence is worth a line.
        if (!java.util.Objects.equals(h.reason, reason) || now - h.lastRenew >= VillageLoadTracker.RENEW_GAP_TICKS) {
            VillageLoadTracker.onHoldRenewed(level, chunk, reason, h.reason, now - h.since, now - h.lastRenew);
        }
        h.reason = reason;
        h.lastRenew = now;
    }

    /** Releases every hold whose time is up. */
    public static void tick(ServerLevel level) {
        if (HOLDS.isEmpty()) return;
        long now = level.m_46467_();
        for (Iterator<Hold> it = HOLDS.values().iterator(); it.hasNext();) {
            Hold h = it.next();
            if (now < h.until) continue;
            it.remove();
            level.m_7726_().m_8438_(VR_HOLD, h.chunk, RADIUS, h.chunk);
            VillageLoadTracker.onHoldReleased(level, h.chunk, h.reason, now - h.since);
        }
    }
}
