/*
 * Keeps a player faction that has lost its leader but still holds village centers from being
 * disbanded. tryRescue acts only when the config switch is on, the faction exists in the recruits
 * faction manager, its leader is not already VillageFactionManager.FAKE_OWNER and it has at least
 * one center. It then hands leadership to a random other member, trying online players first and
 * the stored member list second. If no other member exists, FAKE_OWNER takes over under the
 * village owner name. Either way the faction manager is saved, members are told by chat, and true
 * is returned.
 */
package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsPlayerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

public final class PlayerFactionFallback {

    private PlayerFactionFallback() {}

    public static boolean tryRescue(ServerLevel level, String teamName) {
        if (!VRConfig.COMMON.PLAYER_FACTION_ORPHAN_TO_FAKE_OWNER.get()) return false;
        if (level == null || teamName == null) return false;

        RecruitsFaction pf = FactionEvents.recruitsFactionManager.getFactionByStringID(teamName);
        if (pf == null) return false;
        // A faction already run by the fake owner is returned false untouched, so repeated calls
        // do not keep reshuffling it.
        if (VillageFactionManager.FAKE_OWNER.equals(pf.getTeamLeaderUUID())) return false;

        List<BlockPos> centers = VillageClaimIntegration.getCentersForFaction(level, teamName);
        // Only factions with at least one village center are rescued; with none, false is returned
        // and nothing changes.
        if (centers.isEmpty()) return false;

        // The old leader's UUID and name are captured before any change because both setters below
        // overwrite them and the name is still needed to drop that player from the team and member
        // list.
        UUID oldLeaderUUID = pf.getTeamLeaderUUID();
        String oldLeaderNameDrop = pf.getTeamLeaderName();
        PlayerTeam mcTeam = level.m_6188_().m_83489_(teamName);

        UUID newLeaderUUID = null;
        String newLeaderName = null;

        List<ServerPlayer> onlineMembers = new ArrayList<>(
                FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level));
        // The departing leader is filtered out so they cannot be picked again; with a null old
        // leader UUID nobody is filtered.
        onlineMembers.removeIf(p -> oldLeaderUUID != null && p.m_20148_().equals(oldLeaderUUID));
        if (!onlineMembers.isEmpty()) {
            // Uniform pick over the list: with three candidates the index drawn is 0, 1 or 2.
            ServerPlayer chosen = onlineMembers.get(level.m_213780_().m_188503_(onlineMembers.size()));
            newLeaderUUID = chosen.m_20148_();
            newLeaderName = chosen.m_6302_();
        } else {
            List<RecruitsPlayerInfo> offline = new ArrayList<>();
            for (RecruitsPlayerInfo m : pf.getMembers()) {
                // Stored entries without a UUID or name are skipped, since both are needed to set
                // the new leader.
                if (m == null || m.getUUID() == null || m.getName() == null) continue;
                if (oldLeaderUUID == null || !m.getUUID().equals(oldLeaderUUID)) offline.add(m);
            }
            if (!offline.isEmpty()) {
                RecruitsPlayerInfo chosen = offline.get(level.m_213780_().m_188503_(offline.size()));
                newLeaderUUID = chosen.getUUID();
                newLeaderName = chosen.getName();
            }
        }

        if (newLeaderUUID != null) {
            pf.setTeamLeaderID(newLeaderUUID);
            pf.setTeamLeaderName(newLeaderName);
            // The old leader is detached from the scoreboard team by name only when both the team
            // and that name exist.
            if (mcTeam != null && oldLeaderNameDrop != null) {
                level.m_6188_().m_6519_(oldLeaderNameDrop, mcTeam);
            }
            if (oldLeaderNameDrop != null) pf.removeMember(oldLeaderNameDrop);
            pf.addMember(newLeaderUUID, newLeaderName);
            FactionEvents.recruitsFactionManager.save(level);

            Component msg = Component.m_237113_("[" + pf.getTeamDisplayName() + "] ")
                    .m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("Your leader has left. " + newLeaderName
                            + " is now the leader of the faction.").m_130940_(ChatFormatting.YELLOW));
            for (ServerPlayer member : FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level)) {
                // The new leader is skipped here because they get their own message below.
                if (member.m_20148_().equals(newLeaderUUID)) continue;
                member.m_213846_(msg);
            }
            // The lookup goes through the server's player list, so an offline new leader yields
            // null, gets no message and is logged as offline.
            ServerPlayer newLeaderPlayer = level.m_7654_().m_6846_().m_11259_(newLeaderUUID);
            if (newLeaderPlayer != null) {
                newLeaderPlayer.m_213846_(Component.m_237113_("[" + pf.getTeamDisplayName() + "] ")
                        .m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_("Your previous leader has left \u2014 you are now the leader. "
                                + "Its " + centers.size() + " village(s) are yours to command.")
                        .m_130940_(ChatFormatting.GREEN)));
            }

            System.out.println("[VillageRecruits] Faction " + teamName + " orphaned of leader but with "
                    + centers.size() + " village(s): command passed to player " + newLeaderName
                    + (newLeaderPlayer != null ? " (online)" : " (offline)") + ".");
            return true;
        }

        // No other member exists, so the fake owner leads; unlike the handover branch, the old
        // leader stays in the faction's member list and only the scoreboard team entry is dropped.
        pf.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        pf.setTeamLeaderName(VillageFactionManager.getVillageOwnerName(teamName));
        if (mcTeam != null && oldLeaderNameDrop != null) {
            level.m_6188_().m_6519_(oldLeaderNameDrop, mcTeam);
        }
        FactionEvents.recruitsFactionManager.save(level);

        Component msg = Component.m_237113_("[" + pf.getTeamDisplayName() + "] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Your leader has left. The faction keeps its " + centers.size()
                        + " village(s) but is now run by a caretaker until a new leader takes over.")
                        .m_130940_(ChatFormatting.YELLOW));
        // Every online member gets the caretaker notice, since no one is singled out as leader
        // here.
        for (ServerPlayer member : FactionEvents.recruitsFactionManager.getPlayersInTeam(teamName, level)) {
            member.m_213846_(msg);
        }

        System.out.println("[VillageRecruits] Faction " + teamName + " orphaned of leader but with "
                + centers.size() + " village(s): passed to a fake owner instead of being disbanded.");
        return true;
    }
}
