/*
 * Persists the static map `TowerFootprint.BY_CENTER`, writing one compound per print. Each
 * compound holds the print's long centre key, its base corner, its three sizes and its column
 * array. `get` resolves through the level's data storage: `load` runs only when a saved file
 * exists and otherwise a blank instance is created. Loading replaces the static map's contents
 * wholesale rather than merging into them.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.structures.TowerFootprint;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData persisting {@link TowerFootprint#BY_CENTER}: every placed tower's base, extent and
 * occupied columns, so footprint checks survive a restart.
 */
public class TowerFootprintSaveData extends SavedData {
    public static final String DATA_NAME = "village_recruits_tower_footprints";

    /** The level's footprint data; loading it refills {@link TowerFootprint#BY_CENTER}. */
    public static TowerFootprintSaveData get(ServerLevel level) {
        // Unlike `load`, the supplier used when the level has no saved data leaves `BY_CENTER`
        // untouched.
        return level.m_8895_().m_164861_(TowerFootprintSaveData::load, TowerFootprintSaveData::new, DATA_NAME);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every entry is written, with no filtering, so the list mirrors the map exactly.
        ListTag prints = new ListTag();
        for (Map.Entry<Long, TowerFootprint.Print> e : TowerFootprint.BY_CENTER.entrySet()) {
            TowerFootprint.Print p = e.getValue();
            CompoundTag pt = new CompoundTag();
            pt.m_128356_("Key", e.getKey());
            pt.m_128405_("MinX", p.minX());
            pt.m_128405_("MinZ", p.minZ());
            pt.m_128405_("BaseY", p.baseY());
            pt.m_128405_("SizeX", p.sizeX());
            pt.m_128405_("SizeY", p.sizeY());
            pt.m_128405_("SizeZ", p.sizeZ());
            // The columns are stored as the raw long array the print holds; how they are packed is
            // up to `TowerFootprint`.
            pt.m_128388_("Columns", p.columns());
            prints.add(pt);
        }
        tag.m_128365_("Prints", prints);
        return tag;
    }

    /** Reads the saved prints back into {@link TowerFootprint#BY_CENTER}. */
    public static TowerFootprintSaveData load(CompoundTag tag) {
        TowerFootprintSaveData data = new TowerFootprintSaveData();
        TowerFootprint.BY_CENTER.clear();
        // 10 is the compound tag type; without a matching list the loop does nothing and the map
        // stays empty after the clear.
        ListTag prints = tag.m_128437_("Prints", 10);
        for (int i = 0; i < prints.size(); i++) {
            CompoundTag pt = prints.m_128728_(i);
            // Missing int fields read back as 0, and a missing `Columns` array as an empty array;
            // a duplicated key keeps the later print.
            TowerFootprint.BY_CENTER.put(pt.m_128454_("Key"), new TowerFootprint.Print(
                    pt.m_128451_("MinX"), pt.m_128451_("MinZ"), pt.m_128451_("BaseY"),
                    pt.m_128451_("SizeX"), pt.m_128451_("SizeY"), pt.m_128451_("SizeZ"),
                    pt.m_128467_("Columns")));
        }
        // The chunk index was built from the old contents.
        TowerFootprint.invalidateIndex();
        return data;
    }
}
