package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Moves soldiers between a faction's own villages: they leave the garrison group of one centre,
 * are set down beside the other centre and join its group.
 */
public final class TroopMovementManager {

    private TroopMovementManager() {}

    /** Blocks around a centre in which its garrison group is looked up. */
    private static final double GROUP_RADIUS = 64.0;
    /** Blocks from the destination centre where moved soldiers arrive. */
    private static final double ARRIVAL_RADIUS = 5.0;

    /**
     * Moves up to {@code amount} soldiers from the garrison at {@code from} to the village at
     * {@code to}, keeping at least {@code minGarrison} behind. The leader and factory guards stay.
     *
     * @return how many soldiers were moved
     */
    public static int moveTroops(ServerLevel level, String factionId, BlockPos from, BlockPos to,
                                 int amount, int minGarrison) {
        if (level == null || factionId == null || from == null || to == null || amount <= 0) return 0;
        VillageNPCGroupManager.NPCGroup group = VillageNPCGroupManager.findVillageGroupNear(level, factionId, from, GROUP_RADIUS);
        if (group == null) return 0;
        List<AbstractRecruitEntity> movable = new ArrayList<>();
        int staying = 0;
        for (UUID id : group.members) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            if (id.equals(group.leader) || FactoryGuards.isGuard(r)) { staying++; continue; }
            movable.add(r);
        }
        // The garrison kept behind counts everyone who stays, leader and guards included.
        int spare = movable.size() + staying - Math.max(0, minGarrison);
        int take = Math.min(amount, Math.min(spare, movable.size()));
        int moved = 0;
        for (int i = 0; i < take; i++) {
            if (relocateRecruit(level, factionId, movable.get(i), to)) moved++;
        }
        return moved;
    }

    /**
     * Moves one recruit to the village at {@code dest}: out of its group, set down near the centre,
     * into the centre's group. False when no spot to stand on was found.
     */
    public static boolean relocateRecruit(ServerLevel level, String factionId, AbstractRecruitEntity recruit, BlockPos dest) {
        if (level == null || factionId == null || recruit == null || dest == null || !recruit.m_6084_()) return false;
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        BlockPos spot = VRSpawn.deploySpotAround(level, dest, ARRIVAL_RADIUS, angle);
        if (spot == null) return false;
        VillageNPCGroupManager.removeFromAllGroups(level, recruit.m_20148_());
        recruit.m_21573_().m_26573_();
        VRTeleport.hardTeleport(level, recruit, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        VillageNPCGroupManager.addMember(level, factionId, dest, recruit.m_20148_());
        return true;
    }
}
