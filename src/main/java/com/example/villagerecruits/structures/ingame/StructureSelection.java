package com.example.villagerecruits.structures.ingame;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players' in-game structure selections: the box a player marked, shown to that player as a
 * particle outline while it is being edited.
 */
public final class StructureSelection {

    private StructureSelection() {}

    /** An inclusive block box, {@code min} holding the smaller coordinates. */
    public record Box(BlockPos min, BlockPos max) {
        /** The box spanned by two corners in any order. */
        public static Box of(BlockPos a, BlockPos b) {
            return new Box(new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                    Math.min(a.m_123343_(), b.m_123343_())),
                    new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()),
                            Math.max(a.m_123343_(), b.m_123343_())));
        }
    }

    /** player -> the box being edited. */
    public static final Map<UUID, Box> SELECTIONS = new ConcurrentHashMap<>();

    /** Draws each selecting player's box edges with particles only that player sees. */
    public static void tickOutlines(ServerLevel level) {
        if (SELECTIONS.isEmpty()) return;
        for (ServerPlayer p : level.m_6907_()) {
            Box box = SELECTIONS.get(p.m_20148_());
            if (box == null) continue;
            int x0 = box.min().m_123341_(), y0 = box.min().m_123342_(), z0 = box.min().m_123343_();
            int x1 = box.max().m_123341_() + 1, y1 = box.max().m_123342_() + 1, z1 = box.max().m_123343_() + 1;
            for (int x = x0; x <= x1; x++) for (int y : new int[]{y0, y1}) for (int z : new int[]{z0, z1}) dot(level, p, x, y, z);
            for (int y = y0; y <= y1; y++) for (int x : new int[]{x0, x1}) for (int z : new int[]{z0, z1}) dot(level, p, x, y, z);
            for (int z = z0; z <= z1; z++) for (int x : new int[]{x0, x1}) for (int y : new int[]{y0, y1}) dot(level, p, x, y, z);
        }
    }

    private static void dot(ServerLevel level, ServerPlayer p, int x, int y, int z) {
        level.m_8624_(p, ParticleTypes.f_123746_, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }
}
