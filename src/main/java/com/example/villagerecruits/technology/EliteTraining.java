/*
 * Gives soldiers in NPC groups a recurring chance to become elite. Only groups whose patrol centre
 * is in an entity-ticking chunk are scanned. Each group's faction is read from its group id, and
 * the chance is the configured per-level chance times the faction's effective ELITE_TRAINING
 * level. Each recruit's next roll time is kept in its persistent data, so rolls stay spaced by the
 * interval however often tick is called. Nothing happens when the tech tree is off or the
 * per-level chance is zero or less.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Elite Training: soldiers in NPC groups of a faction with the tech periodically roll for a
 * chance to become elite. Each recruit rolls at most once per configured interval.
 */
public final class EliteTraining {
    private EliteTraining() {}

    /** ~10 s. */
    public static final int INTERVAL_TICKS = 200;
    /**
     * Persistent-data key holding the game time of the recruit's next allowed roll.
     */
    private static final String TAG_NEXT_ROLL = "VR_EliteRollAt";

    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (!TechAccess.treeEnabled()) return;
        long now = level.m_46467_();
        double perLevel = VRConfig.COMMON.TECH_ELITE_TRAINING_CHANCE.get();
        if (perLevel <= 0.0) return;
        // The configured interval is floored at 20 ticks, so a setting of 5 still spaces rolls 20
        // ticks apart.
        int interval = Math.max(20,
                VRConfig.COMMON.TECH_ELITE_TRAINING_INTERVAL_TICKS.get());

        for (Map.Entry<String, VillageNPCGroupManager.NPCGroup> e : VillageNPCGroupManager.getAllGroups(level).entrySet()) {
            VillageNPCGroupManager.NPCGroup group = e.getValue();
            if (group == null || group.members.isEmpty()) continue;
            BlockPos center = group.patrolCenter;
            // Only groups whose patrol centre is in an entity-ticking chunk.
            if (center == null || !level.m_143340_(center)) continue;

            String factionId = factionOf(group);
            if (factionId == null) continue;
            VillageFaction faction = VillageFactionManager.getFaction(factionId);
            if (faction == null) continue;
            int techLevel = TechAccess.effectiveLevel(faction, Technology.ELITE_TRAINING);
            if (techLevel <= 0) continue;
            // For example, 0.02 per level at tech level 2 gives a 0.04 chance per roll.
            double chance = perLevel * techLevel;
            if (chance <= 0.0) continue;

            for (UUID id : group.members) {
                Entity ent = level.m_8791_(id);
                // Members that are unloaded, missing or not recruits are skipped without touching
                // their schedule.
                if (!(ent instanceof AbstractRecruitEntity r)) continue;
                if (!r.m_6084_() || r.m_213877_()) continue;

                // Soldiers only.
                if (r instanceof AbstractWorkerEntity) continue;
                if (VillageNPCGroupManager.isNonSoldierRecruit(r)) continue;
                if (EliteRecruitManager.isElite(r)) continue; // already elite

                CompoundTag pd = r.getPersistentData();
                // A recruit seen for the first time is only scheduled, so it waits one full
                // interval before its first roll.
                if (!pd.m_128441_(TAG_NEXT_ROLL)) {
                    pd.m_128356_(TAG_NEXT_ROLL, now + interval);
                    continue;
                }
                if (now < pd.m_128454_(TAG_NEXT_ROLL)) continue;
                // The next roll is scheduled before rolling, so a failed roll still waits a full
                // interval.
                pd.m_128356_(TAG_NEXT_ROLL, now + interval);

                // The level's random draw must fall below chance for the promotion to happen.
                if (level.f_46441_.m_188500_() >= chance) continue;
                EliteRecruitManager.makeElite(level, r);
            }
        }
    }

    /** Faction id from a group id of the form {@code <factionId>_center_...}; null for anything else. */
    private static String factionOf(VillageNPCGroupManager.NPCGroup group) {
        String gid = group.groupID;
        if (gid == null) return null;
        // Takes the last "_center_", so "north_center_3" yields "north". An id with no such
        // marker, or one that starts with it, gives null and the group is skipped.
        int cut = gid.lastIndexOf("_center_");
        return cut <= 0 ? null : gid.substring(0, cut);
    }
}
