// Stand-in for Recruits' com.talhanation.recruits.util.ClaimUtil: finds the living entities standing in a claim's chunks.
package com.talhanation.recruits.util;

import com.talhanation.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** Claim helpers. */
public final class ClaimUtil {
    private ClaimUtil() {}

    /** The living entities matching the filter inside the claim's chunks, full build height. */
    public static List<LivingEntity> getLivingEntitiesInClaim(ServerLevel level, RecruitsClaim claim,
                                                              Predicate<LivingEntity> filter) {
        List<LivingEntity> out = new ArrayList<>();
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            int x = chunk.f_45578_ << 4;
            int z = chunk.f_45579_ << 4;
            AABB box = new AABB(x, level.m_141937_(), z, x + 16, level.m_151558_(), z + 16);
            out.addAll(level.m_6443_(LivingEntity.class, box, filter));
        }
        return out;
    }
}
