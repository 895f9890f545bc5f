package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.Map;

/**
 * When a village's own workers sleep. While the village still owes physical stock (units
 * pending delivery or debt to take out, see {@link VillagePhysicalStock}) its workers keep
 * a night shift; otherwise, and for every worker not owned by a village, the Workers mod's
 * own schedule stands.
 */
public final class VillageWorkerRest {

    private VillageWorkerRest() {}

    /**
     * The sleep decision to force for {@code worker}: {@code FALSE} to keep it working, or
     * {@code null} to keep the Workers mod's answer.
     */
    public static Boolean overrideNeedsToSleep(AbstractWorkerEntity worker) {
        if (worker == null || !VillagePhysicalStock.enabled()) return null;
        if (!VillageFactionManager.FAKE_OWNER.equals(worker.getOwnerUUID())) return null;
        String id = FactionTargeting.factionOf(worker);
        VillageFaction faction = id == null ? null : VillageFactionManager.getFaction(id);
        if (faction == null) return null;
        return owesStock(faction) ? Boolean.FALSE : null;
    }

    /** Whether any pending or debt units of the faction are still open. */
    private static boolean owesStock(VillageFaction faction) {
        return anyPositive(faction.pendingMaterials) || anyPositive(faction.materialDebt)
                || anyPositive(faction.pendingOreCounts) || anyPositive(faction.oreDebt);
    }

    private static boolean anyPositive(Map<?, Integer> map) {
        for (Integer v : map.values()) if (v != null && v > 0) return true;
        return false;
    }
}
