package com.example.villagerecruits.structures;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The village "works footprint": the blocks of its tower and of the buildings on its built lots.
 * Blocks in it are shielded from fire, explosions and griefing.
 */
public final class VillageFireProtection {

    private VillageFireProtection() {}

    /** Extra blocks around a lot that still count as its building. */
    private static final int PLOT_MARGIN = 1;
    /** Height above a lot's anchor that still counts as its building. */
    private static final int PLOT_HEIGHT = 16;

    /** The faction and center a protected block belongs to. */
    public record FootOwner(String factionId, Long centerKey) {}

    /** True when the block lies in a tower or in the building of a built lot. */
    public static boolean isInWorksFootprint(ServerLevel level, BlockPos pos) {
        return footprintOwnerAt(level, pos) != null;
    }

    /** Owner of the footprint containing {@code pos}, or {@code null}. */
    public static FootOwner footprintOwnerAt(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        for (Map.Entry<Long, TowerFootprint.Print> e : TowerFootprint.BY_CENTER.entrySet()) {
            TowerFootprint.Print p = e.getValue();
            if (!p.contains(pos)) continue;
            BlockPos center = new BlockPos(p.minX() + p.sizeX() / 2, p.baseY(), p.minZ() + p.sizeZ() / 2);
            String owner = VillageClaimIntegration.getFactionIdAt(level, center);
            if (owner != null) return new FootOwner(owner, e.getKey());
        }
        for (Map.Entry<Long, CityPlan> e : CityPlanManager.getAll().entrySet()) {
            CityPlan plan = e.getValue();
            for (Plot p : plan.plots) {
                if (!p.built || p.anchor == null) continue;
                int hw = p.width / 2 + PLOT_MARGIN, hd = p.depth / 2 + PLOT_MARGIN;
                if (Math.abs(pos.m_123341_() - p.anchor.m_123341_()) > hw) continue;
                if (Math.abs(pos.m_123343_() - p.anchor.m_123343_()) > hd) continue;
                int dy = pos.m_123342_() - p.anchor.m_123342_();
                if (dy < -1 || dy > PLOT_HEIGHT) continue;
                return new FootOwner(plan.factionId, e.getKey());
            }
        }
        return null;
    }
}
