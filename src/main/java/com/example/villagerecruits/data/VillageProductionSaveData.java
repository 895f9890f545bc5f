/*
 * Persists VillageProductionManager.SITES, a static map of sites keyed by anchor position, and
 * rebuilds that map on load; the SavedData instance has no fields of its own. get fetches the
 * entry from the level's data storage, using load for a stored entry and the constructor
 * otherwise. load clears SITES, reads one compound per site, skips any whose subtype fails to
 * parse, and reinserts each remaining site under its anchor. m_7176_ writes the inverse, omitting
 * most optional keys when they are null and omitting crew ticks when they are zero.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World saved-data mirror of {@link VillageProductionManager#SITES}.
 *
 * The save-data captures the slot UUIDs (workerId + crewIds), the per-slot
 * dead-since and hired-at ticks, the planner-state fields (areaId, storageId,
 * rotation, structure key) and the survey data ({@code guardPosts} +
 * {@code chestRel}) so a reloaded site keeps its state.
 */
public class VillageProductionSaveData extends SavedData {

    private static final String DATA_NAME = "village_production";

    public static VillageProductionSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                VillageProductionSaveData::load,
                VillageProductionSaveData::new,
                DATA_NAME);
    }

    public static VillageProductionSaveData load(CompoundTag tag) {
        VillageProductionSaveData data = new VillageProductionSaveData();
        // Existing sites are discarded before reading, so the saved list replaces the map's
        // contents.
        VillageProductionManager.SITES.clear();
        ListTag list = tag.m_128437_("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            VillageProductionManager.Site s = new VillageProductionManager.Site();
            s.factionId = t.m_128461_("Faction");
            s.center = new BlockPos(t.m_128451_("cx"), t.m_128451_("cy"), t.m_128451_("cz"));
            s.anchor = new BlockPos(t.m_128451_("ax"), t.m_128451_("ay"), t.m_128451_("az"));
            s.subtype = ProductionSubtype.parse(t.m_128461_("Subtype"));
            // Because of this skip, no site loaded here reaches m_7176_ with a null subtype, which
            // m_7176_ dereferences without a check.
            if (s.subtype == null) continue;   // drop entries with an unknown subtype
            if (t.m_128403_("Worker")) s.workerId = t.m_128342_("Worker");
            // The loop runs to crewIds.length, so crewDeadSince and crewHiredAt must be at least
            // that long; keys carry the slot index, e.g. Crew0, CrewDead0 and CrewHired0 for the
            // first slot.
            for (int ci = 0; ci < s.crewIds.length; ci++) {
                if (t.m_128403_("Crew" + ci)) s.crewIds[ci] = t.m_128342_("Crew" + ci);
                s.crewDeadSince[ci] = t.m_128454_("CrewDead" + ci);
                s.crewHiredAt[ci] = t.m_128454_("CrewHired" + ci);
            }
            s.workerDeadSince = t.m_128454_("Dead");
            s.lastLoadedTick = t.m_128454_("Seen");
            if (t.m_128403_("Area")) s.areaId = t.m_128342_("Area");
            if (t.m_128403_("Storage")) s.storageId = t.m_128342_("Storage");
            // m_7176_ writes Rot for every site, so the -1 default only covers entries that lack
            // the key.
            s.rotationDeg = t.m_128441_("Rot") ? t.m_128451_("Rot") : -1;
            if (t.m_128441_("Struct")) s.structureKey = t.m_128461_("Struct");
            if (t.m_128441_("Posts")) {
                long[] posts = t.m_128467_("Posts");
                // Each post was packed into one long by m_7176_ and is unpacked back to a BlockPos
                // in the same order.
                for (long l : posts) s.guardPosts.add(BlockPos.m_122022_(l));
            }
            if (t.m_128441_("ChestRel")) {
                int[] rel = t.m_128465_("ChestRel");
                // A 3-element array is kept, an empty array is kept as empty, and any other length
                // becomes null; for example, a saved 4-element array reloads as null.
                s.chestRel = (rel.length == 3 || rel.length == 0) ? rel : null;
            }
            // Sites are keyed by anchor, not center, so two saved sites with the same anchor
            // collapse into the later one.
            VillageProductionManager.SITES.put(s.anchor, s);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (VillageProductionManager.Site s : VillageProductionManager.SITES.values()) {
            CompoundTag t = new CompoundTag();
            // A null faction is written as an empty string, so after a reload factionId is an
            // empty string, not null.
            t.m_128359_("Faction", s.factionId == null ? "" : s.factionId);
            t.m_128405_("cx", s.center.m_123341_());
            t.m_128405_("cy", s.center.m_123342_());
            t.m_128405_("cz", s.center.m_123343_());
            t.m_128405_("ax", s.anchor.m_123341_());
            t.m_128405_("ay", s.anchor.m_123342_());
            t.m_128405_("az", s.anchor.m_123343_());
            t.m_128359_("Subtype", s.subtype.name());
            if (s.workerId != null) t.m_128362_("Worker", s.workerId);
            for (int ci = 0; ci < s.crewIds.length; ci++) {
                if (s.crewIds[ci] != null) t.m_128362_("Crew" + ci, s.crewIds[ci]);
                // Zero ticks are left out, and load reads every CrewDead and CrewHired key without
                // a presence check.
                if (s.crewDeadSince[ci] != 0L) t.m_128356_("CrewDead" + ci, s.crewDeadSince[ci]);
                if (s.crewHiredAt[ci] != 0L) t.m_128356_("CrewHired" + ci, s.crewHiredAt[ci]);
            }
            t.m_128356_("Dead", s.workerDeadSince);
            t.m_128356_("Seen", s.lastLoadedTick);
            if (s.areaId != null) t.m_128362_("Area", s.areaId);
            if (s.storageId != null) t.m_128362_("Storage", s.storageId);
            t.m_128405_("Rot", s.rotationDeg);
            if (s.structureKey != null) t.m_128359_("Struct", s.structureKey);
            // An empty guardPosts list writes no Posts key, and load adds posts only when that key
            // is present.
            if (!s.guardPosts.isEmpty()) {
                long[] posts = new long[s.guardPosts.size()];
                for (int i = 0; i < posts.length; i++)
                    posts[i] = s.guardPosts.get(i).m_121878_();
                t.m_128388_("Posts", posts);
            }
            // chestRel is written as it stands, and load keeps it only if its length is 0 or 3.
            if (s.chestRel != null) t.m_128385_("ChestRel", s.chestRel);
            list.add(t);
        }
        tag.m_128365_("Sites", list);
        return tag;
    }
}
