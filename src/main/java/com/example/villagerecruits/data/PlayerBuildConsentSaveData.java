package com.example.villagerecruits.data;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The player-faction villages whose leader let the village builder build, by
 * {@code VillageFaction.centerKey} of the village center, kept in the overworld's saved data
 * so the consent outlives a restart.
 */
public class PlayerBuildConsentSaveData extends SavedData {

    public static final String DATA_NAME = "village_build_consent";

    private final Set<Long> consented = new HashSet<>();

    /** The consent data, always the overworld's whichever level asks. */
    public static PlayerBuildConsentSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PlayerBuildConsentSaveData::load, PlayerBuildConsentSaveData::new, DATA_NAME);
    }

    public static PlayerBuildConsentSaveData load(CompoundTag tag) {
        PlayerBuildConsentSaveData data = new PlayerBuildConsentSaveData();
        for (long k : tag.m_128467_("Centers")) data.consented.add(k);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] arr = new long[consented.size()];
        int i = 0;
        for (Long k : consented) arr[i++] = k;
        tag.m_128388_("Centers", arr);
        return tag;
    }

    /** True when consent was given at this center. */
    public boolean has(long centerKey) {
        return consented.contains(centerKey);
    }

    /** Gives or withdraws consent at this center. */
    public void set(long centerKey, boolean enabled) {
        if (enabled ? consented.add(centerKey) : consented.remove(centerKey)) m_77762_();
    }
}
