package com.example.villagerecruits.structures.cityplan;

import com.example.villagerecruits.data.CityPlanSaveData;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Every village's {@link CityPlan}, keyed by its center's {@link VillageFaction#centerKey};
 * persisted by {@link CityPlanSaveData} on the overworld.
 */
public final class CityPlanManager {

    private CityPlanManager() {}

    private static final Map<Long, CityPlan> PLANS = new LinkedHashMap<>();

    /** Loads the saved plans once per server (the save data fills this map when first read). */
    public static void ensureLoaded(ServerLevel level) {
        CityPlanSaveData.get(level.m_7654_().m_129783_());
    }

    /** All plans by center key (read-only view). */
    public static Map<Long, CityPlan> getAll() {
        return Collections.unmodifiableMap(PLANS);
    }

    /** The plan of the village whose center lies in the same chunk column, or {@code null}. */
    public static CityPlan getByCenter(BlockPos center) {
        return center == null ? null : PLANS.get(VillageFaction.centerKey(center));
    }

    /** Adds or replaces a plan; a plan without a center cannot be found and is not kept. */
    public static void put(CityPlan plan) {
        if (plan == null || plan.center == null) return;
        PLANS.put(VillageFaction.centerKey(plan.center), plan);
    }

    /** Marks the plans changed so they are written with the next save. */
    public static void markDirty(ServerLevel level) {
        CityPlanSaveData.get(level.m_7654_().m_129783_()).m_77762_();
    }

    /** Forgets every plan (before a load, or when the server stops). */
    public static void reset() {
        PLANS.clear();
    }
}
