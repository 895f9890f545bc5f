package com.example.villagerecruits.faction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Village soldiers crowd their centre; so that a garrison does not shove itself around, every
 * village faction's scoreboard team pushes only other teams.
 */
public final class TeamCollisionManager {

    private TeamCollisionManager() {}

    /** Puts {@link Team.CollisionRule#PUSH_OTHER_TEAMS} on every village faction's team that lacks it. */
    public static void enforce(ServerLevel level) {
        if (level == null) return;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id == null) continue;
            PlayerTeam team = level.m_6188_().m_83489_(f.id);
            if (team == null) continue;
            if (team.m_7156_() != Team.CollisionRule.PUSH_OTHER_TEAMS) {
                team.m_83344_(Team.CollisionRule.PUSH_OTHER_TEAMS);
            }
        }
    }
}
