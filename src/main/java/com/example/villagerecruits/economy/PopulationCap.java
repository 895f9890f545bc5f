package com.example.villagerecruits.economy;

import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * The population cap of one village centre: one head per bed.
 *
 * <p>The beds are counted from the level's home POIs while the centre is loaded and kept in
 * the faction's bed ledger and per-centre cap ({@link VillageFaction#setBedLedger},
 * {@link VillageFaction#setCenterCap}), so an unloaded centre keeps its last cap.
 */
public final class PopulationCap {

    private PopulationCap() {}

    /** Radius around the centre whose beds count, the same as the population area. */
    private static final int RADIUS = 112;

    /**
     * Recount the beds around a loaded centre and store them as its cap. Returns true when
     * the stored cap changed (so the caller saves); an unloaded centre is left as it is.
     */
    public static boolean recomputeFromBeds(ServerLevel level, VillageFaction faction, BlockPos center) {
        if (level == null || faction == null || center == null) return false;
        if (!level.m_46749_(center)) return false;
        PoiManager poi = level.m_8904_();
        int beds;
        try {
            beds = (int) poi.m_27181_(h -> h.m_203565_(PoiTypes.f_218060_), center, RADIUS,
                    PoiManager.Occupancy.ANY).count();
        } catch (Throwable t) {
            return false; // POI section not ready: keep the last known cap
        }
        int before = faction.getCenterCap(center);
        faction.setBedLedger(center, beds);
        faction.setCenterCap(center, beds);
        // The faction-wide cap is the sum over its centres.
        int total = 0;
        for (int c : faction.centerPopulationCaps.values()) total += Math.max(0, c);
        faction.currentPopulationCap = total;
        return before != beds;
    }

    /**
     * The cap in effect at a centre: the stored cap, else the bed ledger; a centre whose beds
     * were never counted is not capped.
     */
    public static int effectiveCap(VillageFaction faction, BlockPos center) {
        if (faction == null || center == null) return Integer.MAX_VALUE;
        int cap = faction.getCenterCap(center);
        if (cap >= 0) return cap;
        int beds = faction.getBedLedger(center);
        return beds >= 0 ? beds : Integer.MAX_VALUE;
    }
}
