package com.example.villagerecruits.expansion;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.TowerFootprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps new villages apart: a tower may not rise within the minimum distance of another village.
 */
public final class VillageSiteSpacing {

    private VillageSiteSpacing() {}

    /**
     * Minimum distance between a natural tower and any other village: two fully grown village
     * zones ({@code MOB_SPAWN_VILLAGE_MAX_RADIUS} each) never overlap.
     */
    public static int naturalMinDistance() {
        return 2 * Math.max(0, VRConfig.COMMON.MOB_SPAWN_VILLAGE_MAX_RADIUS.get());
    }

    /**
     * The village centre nearest to {@code pos} closer than {@code minDist} blocks (horizontally), or
     * null. Counts every faction's centres and claimed village centres; with {@code natural} also
     * the towers already standing that have no faction yet.
     */
    public static BlockPos conflictingCenter(ServerLevel level, BlockPos pos, int minDist, boolean natural) {
        if (level == null || pos == null || minDist <= 0) return null;
        List<BlockPos> centers = new ArrayList<>(VillageClaimIntegration.getAllCentersWithFactions(level).keySet());
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            centers.addAll(VillageFactionManager.getAllCentersOfFaction(f));
        }
        if (natural) {
            for (TowerFootprint.Print p : TowerFootprint.BY_CENTER.values()) {
                centers.add(new BlockPos(p.minX() + p.sizeX() / 2, p.baseY(), p.minZ() + p.sizeZ() / 2));
            }
        }
        long limit = (long) minDist * minDist;
        BlockPos best = null;
        long bestDist = Long.MAX_VALUE;
        for (BlockPos c : centers) {
            long dx = c.m_123341_() - pos.m_123341_();
            long dz = c.m_123343_() - pos.m_123343_();
            long d = dx * dx + dz * dz;
            if (d < limit && d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /** Logs that the spawner at {@code pos} was removed because {@code tooClose} is near. */
    public static void notifySpawnerVetoed(ServerLevel level, BlockPos pos, BlockPos tooClose) {
        if (pos == null || tooClose == null) return;
        double d = Math.sqrt(pos.m_123331_(tooClose));
        System.out.println("[VillageRecruits] Tower spawner at " + pos.m_123341_() + ", " + pos.m_123342_() + ", "
                + pos.m_123343_() + " vetoed: village at " + tooClose.m_123341_() + ", " + tooClose.m_123343_()
                + " is only " + (int) d + " blocks away (minimum " + naturalMinDistance() + ").");
    }
}
