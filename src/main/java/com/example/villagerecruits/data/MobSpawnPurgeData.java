/*
 * Records, per level, the set of column keys whose mob-spawn purge has already run, and stores
 * them as one long array.
 */
package com.example.villagerecruits.data;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Tracks the columns whose mob-spawn purge has already run, so the purge
 * executes only once per column.
 */
public class MobSpawnPurgeData extends SavedData {

    private static final String DATA_NAME = "villagerecruits_mobspawn_purged";

    // Column keys that have already been purged.
    private final Set<Long> purged = new HashSet<>();

    public static MobSpawnPurgeData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                MobSpawnPurgeData::load,
                MobSpawnPurgeData::new,
                DATA_NAME);
    }

    public static MobSpawnPurgeData load(CompoundTag tag) {
        MobSpawnPurgeData data = new MobSpawnPurgeData();
        for (long k : tag.m_128467_("Purged")) {
            data.purged.add(k);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The array follows HashSet iteration order, which is arbitrary; load only adds the values
        // back into a set, so the order does not matter.
        long[] arr = new long[purged.size()];
        int i = 0;
        for (Long k : purged) {
            arr[i++] = k;
        }
        tag.m_128388_("Purged", arr);
        return tag;
    }

    public boolean isPurged(long columnKey) {
        return purged.contains(columnKey);
    }

    public void markPurged(long columnKey) {
        // add returns true only for a new key, so marking a column that is already purged does not
        // flag the data for saving again.
        if (purged.add(columnKey)) {
            m_77762_();
        }
    }
}
