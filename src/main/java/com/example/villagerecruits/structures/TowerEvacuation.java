package com.example.villagerecruits.structures;

import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Moves living entities out of a tower's volume to a ground spot near the tower. Recruits
 * holding position get their hold position moved to the new spot.
 */
public final class TowerEvacuation {

    /** Search radius for a clear landing spot around the tower. */
    private static final int SEARCH_RADIUS = 48;

    private TowerEvacuation() {}

    /**
     * Move every living entity currently inside the tower's volume to a ground spot
     * outside its footprint.
     */
    public static void clear(ServerLevel level, BlockPos origin, Vec3i size) {
        if (level == null || origin == null || size == null) return;

        // The box runs from origin to origin+size on each axis, matching the structure's block
        // volume.
        AABB box = new AABB(origin.m_123341_(), origin.m_123342_(), origin.m_123343_(),
                origin.m_123341_() + size.m_123341_(), origin.m_123342_() + size.m_123342_(),
                origin.m_123343_() + size.m_123343_());
        List<LivingEntity> inside = level.m_45976_(LivingEntity.class, box);
        // With nobody inside, no landing search is run.
        if (inside.isEmpty()) return;

        int cx = origin.m_123341_() + size.m_123341_() / 2;
        int cz = origin.m_123343_() + size.m_123343_() / 2;
        int baseY = origin.m_123342_();
        // Landing spot must clear the footprint itself (half plus a 1-cell margin).
        int halfX = size.m_123341_() / 2 + 1;
        int halfZ = size.m_123343_() / 2 + 1;

        for (LivingEntity e : inside) {
            if (e.m_213877_()) continue;
            BlockPos spot = VRSpawn.searchOutward(level, cx, cz, SEARCH_RADIUS, (x, z) -> {
                // Returning null rejects a cell inside the footprint plus margin, so the search
                // keeps moving outward.
                if (Math.abs(x - cx) <= halfX && Math.abs(z - cz) <= halfZ) return null;
                return VRSpawn.groundSpotNearHeight(level, x, baseY, z);
            });
            // If no spot is found within the radius, this entity is left where it is.
            if (spot == null) continue;

            // The +0.5 offsets centre the entity on the landing block.
            VRTeleport.hardTeleportNow(level, e, spot.m_123341_() + 0.5, spot.m_123342_(),
                    spot.m_123343_() + 0.5);

            // A recruit holding position would walk back to its old spot unless its
            // hold position follows it.
            if (e instanceof AbstractRecruitEntity r && r.getShouldHoldPos()) {
                r.setHoldPos(new Vec3(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5));
            }
        }
    }
}
