// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsFactionManager: the server's factions by id, kept in memory.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/** Holds the server's factions. */
public class RecruitsFactionManager {
    private final Map<String, RecruitsFaction> factions = new LinkedHashMap<>();

    /** Adds (or replaces) a faction under its string id. */
    public void addFaction(RecruitsFaction faction) {
        factions.put(faction.getStringID(), faction);
    }

    /** The faction with the given id, or null. */
    public RecruitsFaction getFactionByStringID(String stringID) {
        return stringID == null ? null : factions.get(stringID);
    }

    /** Forgets the faction with the given id. */
    public void removeFaction(String stringID) {
        factions.remove(stringID);
    }

    /** The online players whose scoreboard team is the given faction. */
    public List<ServerPlayer> getPlayersInTeam(String teamName, ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            Team team = player.m_5647_();
            if (team != null && team.m_5758_().equals(teamName)) out.add(player);
        }
        return out;
    }

    /** Saves the factions; the stand-in keeps them in memory only, so there is nothing to write. */
    public void save(ServerLevel level) {
    }

    /** Sends the factions to every client; a server without clients has no one to send to. */
    public void broadcastFactionsToAll(ServerLevel level) {
    }

    /** Sends the online-player list to every client; a server without clients has no one to send to. */
    public void broadcastOnlinePlayersToAll(ServerLevel level) {
    }
}
