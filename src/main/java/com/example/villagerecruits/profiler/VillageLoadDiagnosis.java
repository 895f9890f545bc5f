package com.example.villagerecruits.profiler;

import com.example.villagerecruits.world.VillageChunkLoader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Probes why a village center is (or is not) online for {@link VillageLoadTracker}: whether it
 * entity-ticks, how far the nearest player is, and - on a deep probe - who holds its chunk.
 */
final class VillageLoadDiagnosis {

    private VillageLoadDiagnosis() {}

    /** Vanilla's default simulation distance, in chunks: farther than this a player keeps nothing ticking. */
    private static final int SIMULATION_CHUNKS = 10;

    /** What one probe found. */
    static final class CenterState {
        final BlockPos center;
        /** The center's chunk runs entities. */
        boolean entityTicking;
        /** Chunk distance to the nearest player of the level, or -1 with nobody there. */
        int nearestPlayerChunks = -1;
        String nearestPlayer;
        /** Holder lines, filled by a deep probe only. */
        final List<String> holders = new ArrayList<>();

        CenterState(BlockPos center) {
            this.center = center;
        }

        /** Ticking although no player is within simulation distance: something else holds it. */
        boolean anomalous() {
            return entityTicking && (nearestPlayerChunks < 0 || nearestPlayerChunks > SIMULATION_CHUNKS);
        }
    }

    /** Probes a center; {@code deep} also lists the chunk's holders. */
    static CenterState inspect(ServerLevel level, BlockPos center, boolean deep) {
        CenterState c = new CenterState(center);
        c.entityTicking = level.m_143340_(center);
        ChunkPos cp = new ChunkPos(center);
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos pp = new ChunkPos(p.m_20183_());
            int d = Math.max(Math.abs(pp.f_45578_ - cp.f_45578_), Math.abs(pp.f_45579_ - cp.f_45579_));
            if (c.nearestPlayerChunks < 0 || d < c.nearestPlayerChunks) {
                c.nearestPlayerChunks = d;
                c.nearestPlayer = p.m_7755_().getString();
            }
        }
        if (deep) {
            String hold = VillageChunkLoader.holderOf(cp, level.m_46467_());
            if (hold != null) c.holders.add("chunk hold: " + hold);
            if (c.nearestPlayerChunks >= 0 && c.nearestPlayerChunks <= SIMULATION_CHUNKS)
                c.holders.add("player " + c.nearestPlayer + " at " + c.nearestPlayerChunks + " chunks");
            if (c.holders.isEmpty() && c.entityTicking)
                c.holders.add("no hold of this mod and no player near: held by another mod or a forced chunk");
        }
        return c;
    }

    /** One line: ticking state and nearest player. */
    static String summary(CenterState c) {
        String who = c.nearestPlayerChunks < 0 ? "no player in the level"
                : "nearest player " + c.nearestPlayer + " " + c.nearestPlayerChunks + " chunks away";
        return (c.entityTicking ? "entity-ticking" : "not ticking") + ", " + who;
    }

    /** The holder lines of a deep probe. */
    static List<String> holderLines(CenterState c) {
        return c.holders;
    }
}
