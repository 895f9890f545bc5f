// Stand-in for Minecraft 1.20.1's net.minecraft.world.scores.Team (SRG names kept): a team's name, members and alliance test.
package net.minecraft.world.scores;

import java.util.Collection;


public abstract class Team {

    /** Which entities push one another. */
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }

    /** getName. */
    public abstract String m_5758_();

    /** getPlayers: the scoreboard names of the members. */
    public abstract Collection<String> m_6809_();
}
