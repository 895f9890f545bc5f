/*
 * Answers world-border placement questions for blocks, square areas, chunks and village founding.
 * Every check passes when the level is null or RESPECT_WORLD_BORDER is off or cannot be read. The
 * coordinate checks share inside, which tests the block centre grown by a margin.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

public final class VRWorldBorder {

    private VRWorldBorder() {}

    /**
     * A config read failure turns enforcement off, so the border is then ignored.
     */
    private static boolean enforced() {
        try {
            return VRConfig.COMMON.RESPECT_WORLD_BORDER.get();
        } catch (Exception e) {

            return false;
        }
    }

    public static boolean canBuildAt(Level level, int x, int z) {
        if (level == null || !enforced()) return true;
        return inside(level.m_6857_(), x, z, 0);
    }

    public static boolean canBuildAt(Level level, BlockPos pos) {
        if (pos == null) return true;
        return canBuildAt(level, pos.m_123341_(), pos.m_123343_());
    }

    public static boolean areaInside(Level level, int x, int z, int half) {
        if (level == null || !enforced()) return true;
        // A negative half is clamped to 0, so it can never make the check looser than a single
        // block.
        return inside(level.m_6857_(), x, z, Math.max(0, half));
    }

    public static boolean chunkInside(Level level, ChunkPos cp) {
        if (level == null || cp == null || !enforced()) return true;
        // Chunks use WorldBorder's own chunk test instead of the centre and margin rule.
        return level.m_6857_().m_61927_(cp);
    }

    public static boolean canFoundVillage(Level level, int x, int z) {
        if (level == null || !enforced()) return true;

        int margin;
        try {
            margin = VRConfig.COMMON.WORLD_BORDER_VILLAGE_MARGIN.get();
        } catch (Exception e) {

            // When the margin cannot be read, the village check falls back to a plain block check.
            margin = 0;
        }
        return inside(level.m_6857_(), x, z, margin);
    }

    public static boolean canFoundVillage(Level level, BlockPos pos) {
        if (pos == null) return true;
        return canFoundVillage(level, pos.m_123341_(), pos.m_123343_());
    }

    // Checks the block centre, padded by margin, lies strictly inside the border.
    private static boolean inside(WorldBorder border, int x, int z, int margin) {
        if (border == null) return true;

        double cx = x + 0.5D;
        double cz = z + 0.5D;
        // Example: with the border minimum x at -100, block x=-100 has centre -99.5, which passes
        // with margin 0; with margin 1, -100.5 is not greater than -100, so it fails.
        return cx - margin > border.m_61955_()
                && cx + margin < border.m_61957_()
                && cz - margin > border.m_61956_()
                && cz + margin < border.m_61958_();
    }
}
