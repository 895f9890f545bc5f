package com.example.villagerecruits.economy;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Runs the boosted abilities of the villages' elite recruits
 * ({@link EliteRecruitManager#tickEliteAbilities}) for every loaded recruit on a village roster.
 */
public final class VillageBoostManager {

    private VillageBoostManager() {}

    /** Elite abilities act once per second of game time; the other ticks have nothing to do. */
    private static final long PERIOD = 20L;

    /** Give each loaded village recruit its elite abilities' turn. */
    public static void tick(ServerLevel level) {
        if (level == null || level.m_46467_() % PERIOD != 0L) return;
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.recruits.isEmpty()) continue;
            for (UUID id : new ArrayList<>(faction.recruits)) {
                Entity e = level.m_8791_(id);
                if (e instanceof AbstractRecruitEntity r && r.m_6084_() && EliteRecruitManager.isElite(r)) {
                    EliteRecruitManager.tickEliteAbilities(level, r);
                }
            }
        }
    }
}
