// Stand-in for Recruits' com.talhanation.recruits.FactionEvents: holds the server's faction and diplomacy managers in static fields, and its disbanding of a faction.
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;

/** Recruits' faction event handler and the home of its managers. */
public class FactionEvents {
    /** The server's factions. */
    public static RecruitsFactionManager recruitsFactionManager = new RecruitsFactionManager();
    /** The server's relations between factions. */
    public static RecruitsDiplomacyManager recruitsDiplomacyManager = new RecruitsDiplomacyManager();

    /** Disbands a faction (its leader left): its scoreboard team and its faction record go. */
    public static void removeTeam(ServerLevel level, String teamName) {
        PlayerTeam team = level.m_6188_().m_83489_(teamName);
        if (team != null) level.m_6188_().m_83475_(team);
        recruitsFactionManager.removeFaction(teamName);
    }
}
