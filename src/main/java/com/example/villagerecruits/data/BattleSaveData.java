/*
 * Connects the static BattleData state to the world's saved-data storage. Saving writes that state
 * into the given tag, and loading fills it back from the tag. The SavedData instance itself holds
 * no fields.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.battles.BattleData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the {@link BattleData} state in the {@code village_battles} SavedData.
 */
public class BattleSaveData extends SavedData {
    public static final String DATA_NAME = "village_battles";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        BattleData.save(tag);
        return tag;
    }

    public static BattleSaveData load(CompoundTag tag) {
        BattleSaveData data = new BattleSaveData();
        BattleData.load(tag);
        return data;
    }

    public static BattleSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(BattleSaveData::load, BattleSaveData::new, DATA_NAME);
    }

    /**
     * Any failure while fetching or flagging the storage is swallowed, so callers never fail
     * because of it.
     */
    public static void markDirty(ServerLevel level) {
        try {
            get(level).m_77762_();
        } catch (Throwable ignored) {
        }
    }
}
