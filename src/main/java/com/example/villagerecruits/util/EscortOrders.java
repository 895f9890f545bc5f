/*
 * Puts a recruit into follow state 1 after a teleport, but only when both arguments are non-null,
 * the escort-follow config option is on, the player's UUID equals the recruit's owner UUID, and
 * the state is not already 1.
 */
package com.example.villagerecruits.util;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

public final class EscortOrders {
    private EscortOrders() {}

    public static void followAfterTeleport(ServerPlayer owner, AbstractRecruitEntity recruit) {
        if (owner == null || recruit == null) return;
        if (!VRConfig.COMMON.TELEPORT_ESCORT_FOLLOWS.get()) return;
        if (!owner.m_20148_().equals(recruit.getOwnerUUID())) return;
        if (recruit.getFollowState() == 1) return;
        recruit.setFollowState(1);
    }
}
