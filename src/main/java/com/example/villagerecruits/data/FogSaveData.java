/*
 * Saves each player's village sightings from FogData.SEEN, plus the GRANDFATHERED key set as a
 * long array and the grandfatherDone flag, and restores them after clearing FogData.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.fog.VillageSighting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists per-player fog-of-war knowledge across server restarts.
 */
public class FogSaveData extends SavedData {
    public static final String DATA_NAME = "village_fog";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<Long, VillageSighting>> e : FogData.SEEN.entrySet()) {
            // Players with no sightings are not written.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", e.getKey());
            ListTag sightings = new ListTag();
            for (VillageSighting s : e.getValue().values()) sightings.add(s.save());
            entry.m_128365_("Seen", sightings);
            players.add(entry);
        }
        tag.m_128365_("Players", players);

        // The set is copied into a long array sized to the set before writing, with i as the fill
        // index.
        long[] grandfathered = new long[FogData.GRANDFATHERED.size()];
        int i = 0;
        for (Long key : FogData.GRANDFATHERED) grandfathered[i++] = key;
        tag.m_128388_("Grandfathered", grandfathered);
        tag.m_128379_("GrandfatherDone", FogData.grandfatherDone);
        return tag;
    }

    public static FogSaveData load(CompoundTag tag) {
        FogData.reset();
        ListTag players = tag.m_128437_("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag entry = players.m_128728_(i);
            if (!entry.m_128403_("Player")) continue;
            ListTag sightings = entry.m_128437_("Seen", Tag.TAG_COMPOUND);
            Map<Long, VillageSighting> mine = new HashMap<>();
            for (int j = 0; j < sightings.size(); j++) {
                VillageSighting s = VillageSighting.load(sightings.m_128728_(j));
                // Sightings are keyed by their centerKey, so two saved sightings of one center
                // collapse to the last one; nulls from VillageSighting.load are dropped.
                if (s != null) mine.put(s.centerKey, s);
            }
            // A player whose sightings all failed to load is not restored.
            if (!mine.isEmpty()) FogData.SEEN.put(entry.m_128342_("Player"), mine);
        }
        // Keys are added to the set, so duplicates in the array collapse.
        for (long key : tag.m_128467_("Grandfathered")) FogData.GRANDFATHERED.add(key);
        FogData.grandfatherDone = tag.m_128471_("GrandfatherDone");
        return new FogSaveData();
    }

    public static FogSaveData get(ServerLevel level) {
        // The fallback lambda clears FogData so a level with nothing stored starts with no fog
        // knowledge.
        return level.m_8895_().m_164861_(
                FogSaveData::load, () -> { FogData.reset(); return new FogSaveData(); }, DATA_NAME);
    }
}
