/*
 * Saves IntelData.KNOWLEDGE, a map from observer string to records keyed by target center, as a
 * list of observer entries, and rebuilds it after resetting IntelData.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.intel.IntelData;
import com.example.villagerecruits.intel.IntelRecord;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists each observer's per-village intel records across server restarts.
 */
public class IntelSaveData extends SavedData {
    public static final String DATA_NAME = "village_intel";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag observers = new ListTag();
        for (Map.Entry<String, Map<Long, IntelRecord>> e : IntelData.KNOWLEDGE.entrySet()) {
            // Observers with no records are skipped.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Observer", e.getKey());
            ListTag records = new ListTag();
            // Each record serialises itself; the map keys are not written and are rebuilt from
            // targetCenterKey on load.
            for (IntelRecord r : e.getValue().values()) records.add(r.save());
            entry.m_128365_("Records", records);
            observers.add(entry);
        }
        tag.m_128365_("Observers", observers);
        return tag;
    }

    public static IntelSaveData load(CompoundTag tag) {
        IntelData.reset();
        ListTag observers = tag.m_128437_("Observers", Tag.TAG_COMPOUND);
        for (int i = 0; i < observers.size(); i++) {
            CompoundTag entry = observers.m_128728_(i);
            String observer = entry.m_128461_("Observer");
            // An empty observer string is skipped and never becomes a key.
            if (observer.isEmpty()) continue;
            ListTag records = entry.m_128437_("Records", Tag.TAG_COMPOUND);
            Map<Long, IntelRecord> mine = new HashMap<>();
            for (int j = 0; j < records.size(); j++) {
                IntelRecord r = IntelRecord.load(records.m_128728_(j));
                // Records are keyed by targetCenterKey, so duplicates for one target keep the last
                // one read; records for which IntelRecord.load returns null are dropped.
                if (r != null) mine.put(r.targetCenterKey, r);
            }
            // An observer left with no records is not restored.
            if (!mine.isEmpty()) IntelData.KNOWLEDGE.put(observer, mine);
        }
        return new IntelSaveData();
    }

    public static IntelSaveData get(ServerLevel level) {
        // The fallback lambda resets IntelData so a level with no stored intel starts empty.
        return level.m_8895_().m_164861_(
                IntelSaveData::load, () -> { IntelData.reset(); return new IntelSaveData(); }, DATA_NAME);
    }
}
