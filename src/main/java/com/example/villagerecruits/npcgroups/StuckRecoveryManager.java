package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Group leaders that fell into a hole. A leader more than {@code STUCK_BELOW_SURFACE} blocks under
 * the surface of its column is marked fallen (its followers stop walking after it, see
 * {@link FollowLeaderGoal}); one still down there after {@link #LIFT_AFTER} ticks out of combat is
 * lifted back onto the surface.
 */
public final class StuckRecoveryManager {

    private StuckRecoveryManager() {}

    /** Ticks a leader stays fallen before it is lifted out. */
    private static final long LIFT_AFTER = 200L;
    /** Recent combat keeps a fallen leader where it fights. */
    private static final int COMBAT_MEMORY = 100;

    /** Fallen leader -> game time it was first seen fallen. */
    private static final Map<UUID, Long> FALLEN = new HashMap<>();

    /** True while the recruit is marked fallen. */
    public static boolean isFallen(UUID recruit) {
        return recruit != null && FALLEN.containsKey(recruit);
    }

    /** Checks every loaded group leader of the level, marking, lifting and clearing as needed. */
    static void tick(ServerLevel level) {
        long now = level.m_46467_();
        int below = VRConfig.COMMON.STUCK_BELOW_SURFACE.get();
        Set<UUID> seen = new HashSet<>();
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.leader == null) continue;
            Entity e = level.m_8791_(g.leader);
            if (!(e instanceof AbstractRecruitEntity leader) || !leader.m_6084_()) continue;
            seen.add(g.leader);
            BlockPos feet = leader.m_20183_();
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_());
            if (feet.m_123342_() >= surface - below) {
                FALLEN.remove(g.leader);
                continue;
            }
            long since = FALLEN.computeIfAbsent(g.leader, k -> now);
            if (now - since < LIFT_AFTER) continue;
            if (RecruitCombatActivity.recentCombat(leader, now, COMBAT_MEMORY)) continue;
            BlockPos up = VRSpawn.firstBodyClearAtOrAbove(level, feet.m_123341_(), surface, feet.m_123343_());
            if (up == null) continue;
            VRTeleport.hardTeleport(level, leader, up.m_123341_() + 0.5, up.m_123342_(), up.m_123343_() + 0.5);
            leader.m_21573_().m_26573_();
            FALLEN.remove(g.leader);
        }
        // Leaders no longer loaded or leading lose their mark.
        FALLEN.keySet().removeIf(id -> !seen.contains(id) && level.m_8791_(id) == null);
    }
}
