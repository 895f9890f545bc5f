/*
 * Persists VillageBuilderManager's two static maps, BUILDERS and WORKER_JOBS, into one compound
 * and rebuilds them from it; the SavedData instance has no fields of its own, so all state lives
 * in those shared maps. get asks the level's data storage for the entry named DATA_NAME, handing
 * it load for a stored entry and the no-arg constructor otherwise. m_7176_ walks each map and
 * writes one compound per entry, splitting the map's BlockPos key into cx, cy and cz. load clears
 * both maps first and refills them, so it replaces their contents rather than merging into them.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.workers.VillageBuilderManager;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World SavedData mirroring {@link VillageBuilderManager}'s static maps so a
 * server restart doesn't orphan a builder or its pending job.
 */
public class VillageBuilderSaveData extends SavedData {

    /**
     * Name of the saved-data entry; under a different name get finds nothing stored and falls back
     * to the constructor.
     */
    public static final String DATA_NAME = "village_builders";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag builders = new ListTag();
        for (Map.Entry<BlockPos, VillageBuilderManager.BuilderRecord> e :
                VillageBuilderManager.BUILDERS.entrySet()) {
            BlockPos c = e.getKey();
            VillageBuilderManager.BuilderRecord r = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128405_("cx", c.m_123341_());
            t.m_128405_("cy", c.m_123342_());
            t.m_128405_("cz", c.m_123343_());
            // Optional fields are written only when set, and load checks for each key before
            // reading it, so a null builderId stays null after a round trip.
            if (r.builderId != null) t.m_128362_("id", r.builderId);
            // dead is written for every builder, so load reads it without a presence check.
            t.m_128356_("dead", r.deadSinceTick);
            builders.add(t);
        }
        tag.m_128365_("Builders", builders);

        ListTag jobs = new ListTag();
        for (Map.Entry<BlockPos, VillageBuilderManager.WorkerJob> e :
                VillageBuilderManager.WORKER_JOBS.entrySet()) {
            BlockPos c = e.getKey();
            VillageBuilderManager.WorkerJob j = e.getValue();
            CompoundTag t = new CompoundTag();
            t.m_128405_("cx", c.m_123341_());
            t.m_128405_("cy", c.m_123342_());
            t.m_128405_("cz", c.m_123343_());
            if (j.buildAreaId != null) t.m_128362_("area", j.buildAreaId);
            ListTag items = new ListTag();
            // Null stacks are skipped, and so are stacks that m_41619_ flags, the same test load
            // applies to drop stacks read back.
            for (net.minecraft.world.item.ItemStack s : j.pending)
                if (s != null && !s.m_41619_())
                    items.add(s.m_41739_(new CompoundTag()));
            t.m_128365_("pending", items);
            if (j.structureKey != null) t.m_128359_("key", j.structureKey);
            if (j.productionSubtype != null) t.m_128359_("prod", j.productionSubtype);
            if (j.slotPos != null) {
                t.m_128405_("sx", j.slotPos.m_123341_());
                t.m_128405_("sy", j.slotPos.m_123342_());
                t.m_128405_("sz", j.slotPos.m_123343_());
            }
            // rot is written for every job here; load's -1 default only applies to entries that
            // lack the key.
            t.m_128405_("rot", j.rotationDeg);
            // Integer.MIN_VALUE marks floorY as unset and is not written, so load leaves the field
            // as the WorkerJob constructor set it.
            if (j.floorY != Integer.MIN_VALUE) t.m_128405_("fy", j.floorY);
            jobs.add(t);
        }
        tag.m_128365_("Jobs", jobs);
        return tag;
    }

    public static VillageBuilderSaveData load(CompoundTag tag) {
        VillageBuilderSaveData data = new VillageBuilderSaveData();
        // Entries already in the maps are dropped here, not merged with the saved ones.
        VillageBuilderManager.BUILDERS.clear();
        VillageBuilderManager.WORKER_JOBS.clear();

        ListTag builders = tag.m_128437_("Builders", 10);
        for (int i = 0; i < builders.size(); i++) {
            CompoundTag t = builders.m_128728_(i);
            // Rebuilding the key from cx, cy and cz gives back the same map key m_7176_ split
            // apart.
            BlockPos c = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            VillageBuilderManager.BuilderRecord r = new VillageBuilderManager.BuilderRecord();
            if (t.m_128403_("id")) r.builderId = t.m_128342_("id");
            r.deadSinceTick = t.m_128454_("dead");
            VillageBuilderManager.BUILDERS.put(c, r);
        }

        ListTag jobs = tag.m_128437_("Jobs", 10);
        for (int i = 0; i < jobs.size(); i++) {
            CompoundTag t = jobs.m_128728_(i);
            BlockPos c = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            java.util.UUID area = t.m_128403_("area") ? t.m_128342_("area") : null;
            List<net.minecraft.world.item.ItemStack> pending = new java.util.ArrayList<>();
            ListTag items = t.m_128437_("pending", 10);
            for (int j = 0; j < items.size(); j++) {
                net.minecraft.world.item.ItemStack s =
                        net.minecraft.world.item.ItemStack.m_41712_(items.m_128728_(j));
                if (!s.m_41619_()) pending.add(s);
            }
            // area and pending go through the constructor; the remaining fields are assigned
            // afterwards, each only when its key is present.
            VillageBuilderManager.WorkerJob job = new VillageBuilderManager.WorkerJob(area, pending);
            if (t.m_128441_("key")) job.structureKey = t.m_128461_("key");
            if (t.m_128441_("prod")) job.productionSubtype = t.m_128461_("prod");
            // Only sx is checked, because m_7176_ writes sx, sy and sz together, so the presence
            // of sx stands for all three.
            if (t.m_128441_("sx"))
                job.slotPos = new BlockPos(t.m_128451_("sx"), t.m_128451_("sy"), t.m_128451_("sz"));
            job.rotationDeg = t.m_128441_("rot") ? t.m_128451_("rot") : -1;
            if (t.m_128441_("fy")) job.floorY = t.m_128451_("fy");
            // Two entries with the same coordinates overwrite each other, and the later one in the
            // list wins.
            VillageBuilderManager.WORKER_JOBS.put(c, job);
        }
        return data;
    }

    public static VillageBuilderSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageBuilderSaveData::load, VillageBuilderSaveData::new, DATA_NAME);
    }
}
