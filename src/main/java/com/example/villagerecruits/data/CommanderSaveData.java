/*
 * Keeps commander records in the static BY_CENTER map, keyed by a centre's packed long, and saves
 * and loads that map through world saved data. Callers change lists obtained from records and then
 * call markDirty so that the next save writes them. Saving skips centres with no records, and
 * loading clears the map before refilling it. The SavedData instance holds no fields.
 */
package com.example.villagerecruits.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists commander records in the {@code village_commanders} SavedData, grouped per centre by the centre's
 * packed {@code long} key.
 */
public class CommanderSaveData extends SavedData {
    public static final String DATA_NAME = "village_commanders";

    /** A commander record: uuid, slot index, death tick, last-known packed pos and first-unloaded tick
     *  ({@code 0} = none for the last two). */
    public static final class Rec {
        public UUID uuid;
        public int index;
        public long deadSince;
        public long lastPos;
        public long unloadedSince;

        public Rec(UUID uuid, int index, long deadSince) {
            this.uuid = uuid;
            this.index = index;
            this.deadSince = deadSince;
            lastPos = 0L;
            unloadedSince = 0L;
        }
    }

    /** Records per centre. */
    public static final Map<Long, List<Rec>> BY_CENTER = new ConcurrentHashMap<>();

    public static void reset() {
        BY_CENTER.clear();
    }

    public static List<Rec> records(long centerKey) {
        // On first access this creates and stores an empty mutable list, so callers can append to
        // the result directly.
        return BY_CENTER.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /**
     * Unlike records, this adds no map entry. An unknown centre gets an immutable empty list,
     * which callers must not modify.
     */
    public static List<Rec> recordsIfPresent(long centerKey) {
        List<Rec> r = BY_CENTER.get(centerKey);
        return r != null ? r : List.of();
    }

    public static void markDirty(ServerLevel level) {
        get(level).m_77762_();
    }

    /** Drops all records of a centre. */
    public static void removeCenter(ServerLevel level, long centerKey) {
        // The data is marked dirty only when a list was actually removed.
        if (BY_CENTER.remove(centerKey) != null) markDirty(level);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag centers = new ListTag();
        for (Map.Entry<Long, List<Rec>> e : BY_CENTER.entrySet()) {
            // Centres whose list is empty, such as one created by records and never filled, are
            // left out of the save.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            ListTag recs = new ListTag();
            for (Rec r : e.getValue()) {
                CompoundTag rt = new CompoundTag();
                // A null uuid is left out, and load checks for the key so the record gets a null
                // uuid back.
                if (r.uuid != null) rt.m_128362_("Uuid", r.uuid);
                rt.m_128405_("Idx", r.index);
                rt.m_128356_("Dead", r.deadSince);
                // Zero means unset, so the key is skipped. Load reads a missing long as 0, so a
                // record with lastPos 0 round-trips as 0.
                if (r.lastPos != 0L) rt.m_128356_("Pos", r.lastPos);
                if (r.unloadedSince != 0L) rt.m_128356_("Unl", r.unloadedSince);
                recs.add(rt);
            }
            entry.m_128365_("Recs", recs);
            centers.add(entry);
        }
        tag.m_128365_("Centers", centers);
        return tag;
    }

    public static CommanderSaveData load(CompoundTag tag) {
        // The map is cleared first so records from an earlier world do not mix with the loaded
        // ones.
        reset();
        ListTag centers = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centers.size(); i++) {
            CompoundTag entry = centers.m_128728_(i);
            long center = entry.m_128454_("Center");
            List<Rec> list = new ArrayList<>();
            ListTag recs = entry.m_128437_("Recs", 10);
            for (int j = 0; j < recs.size(); j++) {
                CompoundTag rt = recs.m_128728_(j);
                UUID uuid = rt.m_128403_("Uuid") ? rt.m_128342_("Uuid") : null;
                Rec rec = new Rec(uuid, rt.m_128451_("Idx"), rt.m_128454_("Dead"));
                rec.lastPos = rt.m_128454_("Pos");
                rec.unloadedSince = rt.m_128454_("Unl");
                list.add(rec);
            }
            // If the tag lists the same centre twice, the later list replaces the earlier one.
            BY_CENTER.put(center, list);
        }
        return new CommanderSaveData();
    }

    public static CommanderSaveData get(ServerLevel level) {
        // When no saved data exists yet, the factory also clears the map, so a world without
        // stored commanders starts with none.
        return level.m_8895_().m_164861_(CommanderSaveData::load, () -> {
            reset();
            return new CommanderSaveData();
        }, DATA_NAME);
    }
}
