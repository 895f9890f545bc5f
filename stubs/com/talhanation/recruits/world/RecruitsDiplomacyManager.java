// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsDiplomacyManager: each faction's stance toward another, by faction id.
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** Relations between factions; a relation is one-way, as in Recruits. */
public class RecruitsDiplomacyManager {
    private final Map<String, Map<String, DiplomacyStatus>> relations = new HashMap<>();

    /** The stance of {@code team} toward {@code otherTeam}; NEUTRAL when never set. */
    public DiplomacyStatus getRelation(String team, String otherTeam) {
        Map<String, DiplomacyStatus> of = relations.get(team);
        DiplomacyStatus status = of == null ? null : of.get(otherTeam);
        return status == null ? DiplomacyStatus.NEUTRAL : status;
    }

    /** Sets the stance of {@code team} toward {@code otherTeam} (one way only). */
    public void setRelation(String team, String otherTeam, DiplomacyStatus status, ServerLevel level) {
        relations.computeIfAbsent(team, k -> new HashMap<>()).put(otherTeam, status);
    }

    /** A stance. */
    public enum DiplomacyStatus {
        NEUTRAL,
        ALLY,
        ENEMY
    }
}
