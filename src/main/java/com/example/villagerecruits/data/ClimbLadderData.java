package com.example.villagerecruits.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The temporary ladders that climbing recruits leave behind, per level: each placed (or reused)
 * ladder with the game time it may be removed at. The sweep takes expired ladders away again, so
 * walls don't stay scaled forever; a ladder that was broken or replaced meanwhile is just dropped.
 * Saved, so ladders placed before a restart are still cleaned up.
 */
public class ClimbLadderData extends SavedData {

    private static final String DATA_NAME = "villagerecruits_climb_ladders";

    /** Packed ladder position -> game time after which it is removed. */
    private final Map<Long, Long> expiries = new HashMap<>();

    public static ClimbLadderData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ClimbLadderData::load, ClimbLadderData::new, DATA_NAME);
    }

    public static ClimbLadderData load(CompoundTag tag) {
        ClimbLadderData data = new ClimbLadderData();
        long[] pos = tag.m_128467_("Pos");
        long[] exp = tag.m_128467_("Expiry");
        for (int i = 0; i < pos.length && i < exp.length; i++) data.expiries.put(pos[i], exp[i]);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] pos = new long[expiries.size()];
        long[] exp = new long[expiries.size()];
        int i = 0;
        for (Map.Entry<Long, Long> e : expiries.entrySet()) {
            pos[i] = e.getKey();
            exp[i] = e.getValue();
            i++;
        }
        tag.m_128388_("Pos", pos);
        tag.m_128388_("Expiry", exp);
        return tag;
    }

    /** Track a ladder at {@code pos}; a ladder used again keeps the later of the two expiries. */
    public void track(BlockPos pos, long expiry) {
        expiries.merge(pos.m_121878_(), expiry, Math::max);
        m_77762_();
    }

    /**
     * Remove every expired ladder whose chunk is loaded. Entries whose block is no longer a ladder
     * are forgotten without touching the block; unloaded ones wait for their chunk.
     */
    public void sweep(ServerLevel level) {
        if (expiries.isEmpty()) return;
        long now = level.m_46467_();
        boolean changed = false;
        Iterator<Map.Entry<Long, Long>> it = expiries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue() > now) continue;
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            if (!level.m_46749_(pos)) continue;
            if (level.m_8055_(pos).m_60713_(Blocks.f_50155_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            it.remove();
            changed = true;
        }
        if (changed) m_77762_();
    }
}
