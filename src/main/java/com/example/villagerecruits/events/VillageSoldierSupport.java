package com.example.villagerecruits.events;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

/**
 * Tells a village's own soldiers apart from player-hired recruits and village workers.
 */
public final class VillageSoldierSupport {

    private VillageSoldierSupport() {}

    /**
     * True for a fighting recruit that belongs to a village faction: it carries a faction id, is
     * not a worker/noble, and is either unowned or owned by the village's fake owner.
     */
    public static boolean isVillageSoldier(AbstractRecruitEntity recruit) {
        if (recruit == null || !recruit.m_6084_()) return false;
        String faction = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (faction == null || faction.isEmpty()) return false;
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;
        UUID owner = null;
        try { owner = recruit.getOwnerUUID(); } catch (Throwable ignored) {}
        return owner == null || owner.equals(VillageFactionManager.FAKE_OWNER);
    }
}
