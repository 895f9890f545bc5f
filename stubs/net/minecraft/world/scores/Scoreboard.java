// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Scoreboard (SRG names kept): keeps teams by name and each member's team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class Scoreboard {

    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** getPlayerTeam: the team of that name. */
    @Nullable
    public PlayerTeam m_83489_(String name) { return teamsByName.get(name); }

    /** addPlayerTeam: a new team; the name must be free, as in the game. */
    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    /** removePlayerTeam: the team and its memberships. */
    public void m_83475_(PlayerTeam team) {
        teamsByName.remove(team.m_5758_());
        for (String p : team.m_6809_()) teamsByPlayer.remove(p);
        // This stub also empties the removed team's member list; the game's removePlayerTeam
        // leaves that list as it was.
        team.m_6809_().clear();
    }

    /** addPlayerToTeam: moves the member from any former team. */
    public boolean m_6546_(String player, PlayerTeam team) {
        if (m_83500_(player) != null) m_83495_(player);
        teamsByPlayer.put(player, team);
        return team.m_6809_().add(player);
    }

    /** removePlayerFromTeam(name): out of whatever team. */
    public boolean m_83495_(String player) {
        PlayerTeam team = m_83500_(player);
        if (team == null) return false;
        m_6519_(player, team);
        return true;
    }

    /** removePlayerFromTeam(name, team): the member must be in that team, as in the game. */
    public void m_6519_(String player, PlayerTeam team) {
        if (m_83500_(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(player);
        team.m_6809_().remove(player);
    }

    /** getPlayersTeam: the team of a member. */
    @Nullable
    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
