package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.events.LeaderBannerSync;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who leads: the player who leads a faction (the one allowed to run its merchants, contracts,
 * research and build consent), and the recruit who leads each village group, whose
 * {@code VR_VillageLeader} flag and head banner are kept in step with the groups.
 */
public final class LeaderInteractionManager {

    private LeaderInteractionManager() {}

    private static final String PD_LEADER = "VR_VillageLeader";

    /** Recruits currently flagged as village leaders. */
    private static final Set<UUID> FLAGGED = new HashSet<>();

    /** True when {@code player} is the team leader of the Recruits faction {@code factionId}. */
    public static boolean isFactionLeader(ServerPlayer player, String factionId) {
        if (player == null || factionId == null) return false;
        RecruitsFaction rf = VillageEnlistment.recruitsFactionOf(factionId);
        return rf != null && player.m_20148_().equals(rf.getTeamLeaderUUID());
    }

    /**
     * Once a second: flags each village group's leader recruit and unflags recruits that no longer
     * lead, telling tracking clients through {@link LeaderBannerSync}.
     */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        Set<UUID> leaders = new HashSet<>();
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.leader != null) leaders.add(g.leader);
        }
        for (UUID id : leaders) {
            if (FLAGGED.contains(id)) continue;
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            r.getPersistentData().m_128379_(PD_LEADER, true);
            FLAGGED.add(id);
            LeaderBannerSync.onLeaderStateChanged(r, true);
        }
        Iterator<UUID> it = FLAGGED.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (leaders.contains(id)) continue;
            Entity e = level.m_8791_(id);
            if (e instanceof AbstractRecruitEntity r) {
                r.getPersistentData().m_128473_(PD_LEADER);
                LeaderBannerSync.onLeaderStateChanged(r, false);
                it.remove();
            }
            // Unloaded or away in another dimension, it stays here, so its flag is cleared once it is back.
        }
    }
}
