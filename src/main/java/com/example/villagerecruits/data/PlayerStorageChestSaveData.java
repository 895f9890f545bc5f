/*
 * Maps the static table `PlayerStorageChest.BY_CENTER` to NBT and back. That table pairs each
 * centre key with a set of packed container positions; the `SavedData` instance itself holds no
 * fields. `get` goes through the level's data storage, which calls `load` when saved data exists
 * and the supplier otherwise. Both paths clear `BY_CENTER` first, so after `get` the static table
 * reflects only this level's save. Saving reads whatever the static table holds at that moment.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.economy.materials.PlayerStorageChest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-scoped persistence for the storage containers registered to village centres.
 * The data itself lives in {@link PlayerStorageChest#BY_CENTER}; this class only maps it
 * to and from NBT.
 */
public class PlayerStorageChestSaveData extends SavedData {

    public static final String DATA_NAME = "village_storage_chests";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag centres = new ListTag();
        for (Map.Entry<Long, Set<Long>> e : PlayerStorageChest.BY_CENTER.entrySet()) {
            // Centres without containers are not written, and `load` drops empty sets too, so an
            // empty entry never survives a save and reload.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            long[] chests = new long[e.getValue().size()];
            int i = 0;
            for (long p : e.getValue()) chests[i++] = p;
            entry.m_128388_("Chests", chests);
            centres.add(entry);
        }
        // Each list element is a compound `{Center: long, Chests: long[]}`.
        tag.m_128365_("Centers", centres);
        return tag;
    }

    public static PlayerStorageChestSaveData load(CompoundTag tag) {
        PlayerStorageChest.BY_CENTER.clear();
        // 10 is the compound tag type; a missing or differently typed list reads as empty, leaving
        // `BY_CENTER` empty.
        ListTag centres = tag.m_128437_("Centers", 10);
        for (int i = 0; i < centres.size(); i++) {
            CompoundTag entry = centres.m_128728_(i);
            Set<Long> set = new HashSet<>();
            for (long p : entry.m_128467_("Chests")) set.add(p);
            // A centre that appears twice in the list keeps the later entry's set.
            if (!set.isEmpty()) PlayerStorageChest.BY_CENTER.put(entry.m_128454_("Center"), set);
        }
        // The returned instance is always blank; its only job is to be marked and saved, pulling
        // its contents from the static table.
        return new PlayerStorageChestSaveData();
    }

    /** The level's instance, loading {@link PlayerStorageChest#BY_CENTER} on first use. */
    public static PlayerStorageChestSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                PlayerStorageChestSaveData::load,
                () -> { PlayerStorageChest.BY_CENTER.clear(); return new PlayerStorageChestSaveData(); },
                DATA_NAME);
    }
}
