/*
 * Saves and restores TankStock's parked-tank counts and its assembly completion ticks, both keyed
 * by centre, as pairs of parallel arrays. m_7176_ fills each pair in a single pass over one map's
 * entries, so index i in both arrays belongs to the same centre. load clears each map and pairs
 * the arrays back up by index.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.tanks.TankStock;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class TankSaveData extends SavedData {
    public static final String DATA_NAME = "village_tanks";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        int n = TankStock.PARKED.size();
        long[] centers = new long[n];
        int[]  counts  = new int[n];
        int i = 0;
        for (Map.Entry<Long, Integer> e : TankStock.PARKED.entrySet()) {
            centers[i] = e.getKey();
            counts[i]  = e.getValue();
            i++;
        }
        tag.m_128388_("Centers", centers);
        tag.m_128385_("Counts", counts);
        // In-progress assembly batches (center → completion tick).
        long[] asmC = new long[TankStock.ASSEMBLING.size()];
        long[] asmT = new long[TankStock.ASSEMBLING.size()];
        int k = 0;
        for (var e : TankStock.ASSEMBLING.entrySet()) { asmC[k] = e.getKey(); asmT[k] = e.getValue(); k++; }
        tag.m_128388_("AsmCenters", asmC);
        tag.m_128388_("AsmDoneAt", asmT);
        return tag;
    }

    public static TankSaveData load(CompoundTag tag) {
        TankSaveData data = new TankSaveData();
        TankStock.PARKED.clear();
        long[] centers = tag.m_128467_("Centers");
        int[]  counts  = tag.m_128465_("Counts");
        // Pairing stops at the shorter array, so Centers of length 3 with Counts of length 2
        // restores only the first two centres; non-positive counts are skipped.
        int n = Math.min(centers.length, counts.length);
        for (int i = 0; i < n; i++) {
            if (counts[i] > 0) TankStock.PARKED.put(centers[i], counts[i]);
        }
        TankStock.ASSEMBLING.clear();
        long[] asmC = tag.m_128467_("AsmCenters");
        long[] asmT = tag.m_128467_("AsmDoneAt");
        // Unlike parked counts, assembly entries are restored without any check on their values.
        for (int i = 0; i < asmC.length && i < asmT.length; i++) {
            TankStock.ASSEMBLING.put(asmC[i], asmT[i]);
        }
        return data;
    }

    public static TankSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(TankSaveData::load, TankSaveData::new, DATA_NAME);
    }

    /** Mark the saved-data dirty so the next autosave picks up changes. */
    public static void markDirty(ServerLevel level) {
        // Any throwable from the lookup or the marking is swallowed, so a failure leaves the data
        // unmarked and never reaches the caller.
        try { get(level).m_77762_(); } catch (Throwable ignored) {}
    }
}
