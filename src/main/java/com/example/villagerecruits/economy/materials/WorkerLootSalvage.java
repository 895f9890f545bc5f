package com.example.villagerecruits.economy.materials;

import com.example.villagerecruits.economy.GearSalvage;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Village workers pick up gear the village once bought (dropped by fallen troops). Such
 * pieces in a village worker's inventory are recycled into the village's stock through
 * {@link GearSalvage#recycle} instead of being carried around.
 */
public final class WorkerLootSalvage {

    private WorkerLootSalvage() {}

    /** Salvage the bought gear carried by every loaded village-owned worker. */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        List<AbstractWorkerEntity> workers = new ArrayList<>();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractWorkerEntity w && w.m_6084_()
                    && VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())) workers.add(w);
        }
        for (AbstractWorkerEntity w : workers) {
            String id = FactionTargeting.factionOf(w);
            VillageFaction faction = id == null ? null : VillageFactionManager.getFaction(id);
            if (faction == null) continue;
            SimpleContainer inv = w.getInventory();
            boolean changed = false;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41619_() || !GearSalvage.wasBought(s)) continue;
                if (GearSalvage.recycle(level, faction, s) == null) continue;
                inv.m_6836_(i, ItemStack.f_41583_);
                changed = true;
            }
            if (changed) inv.m_6596_();
        }
    }
}
