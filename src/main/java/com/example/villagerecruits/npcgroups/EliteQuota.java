package com.example.villagerecruits.npcgroups;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Picks an army party while capping how many elite recruits are put in first.
 */
public final class EliteQuota {

    private EliteQuota() {}

    /**
     * Choose up to {@code count} IDs: up to {@code max} elites first, then
     * regulars for the remaining slots, then any elite that didn't fit. The cap
     * only limits how many elites go first; it doesn't shrink the party.
     * {@code min} is not used here.
     */
    public static List<UUID> select(ServerLevel level, List<UUID> candidates, int count, int min, int max) {
        List<UUID> out = new ArrayList<>();
        if (candidates == null || candidates.isEmpty() || count <= 0) return out;
        List<UUID> elites = new ArrayList<>();
        List<UUID> regulars = new ArrayList<>();
        for (UUID id : candidates) {
            Entity e = level.m_8791_(id);
            if (e != null && EliteRecruitManager.isElite(e)) elites.add(id);
            else regulars.add(id);
        }
        // Elites taken first: at most max, bounded by how many are available and the party size.
        int wantElites = Math.max(0, Math.min(max, Math.min(elites.size(), count)));
        for (int i = 0; i < wantElites; i++) out.add(elites.get(i));
        // Fill the rest of the squad with regulars.
        for (UUID id : regulars) {
            if (out.size() >= count) break;
            out.add(id);
        }
        // Not enough regulars left — top up with the remaining elites so the party isn't short.
        for (int i = wantElites; i < elites.size() && out.size() < count; i++) out.add(elites.get(i));
        return out;
    }

    /** Sanitise a configured floor against its ceiling: never negative, never above the ceiling. */
    public static int clampMin(int min, int max) {
        return Math.max(0, Math.min(min, Math.max(0, max)));
    }
}
