package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

/**
 * Diplomacy between AI villages, once a minute, from the faction assessments:
 * <ul>
 *   <li>neighbours that share an enemy ally against it;</li>
 *   <li>a neighbour much stronger than the other, at war with nobody and not smarting from a
 *       lost fight, may declare war on it;</li>
 *   <li>a war between evenly matched sides may end in peace once it is no longer peace-locked.</li>
 * </ul>
 * Player factions decide their own diplomacy (see {@link PlayerDiplomacyConsent}).
 */
public final class VillageAutoDiplomacy {

    private VillageAutoDiplomacy() {}

    /** Share of the pair's strength above which the stronger side considers war. */
    private static final double WAR_STRENGTH_SHARE = 0.65;
    /** Band of strength shares counted as a stalemate. */
    private static final double STALEMATE_LOW = 0.4, STALEMATE_HIGH = 0.6;
    /** One chance in this many per evaluation for war and for peace, so not every pair flips at once. */
    private static final int CHANCE = 10;

    public static void tick(ServerLevel level) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (level == null || diplo == null) return;
        long now = level.m_46467_();
        Set<String> done = new HashSet<>();

        for (FactionAssessment a : FactionAssessmentManager.getAll()) {
            if (!VillageFactionManager.isAiVillageFaction(a.factionID)) continue;
            for (String otherId : a.nearbyFactions) {
                if (!VillageFactionManager.isAiVillageFaction(otherId)) continue;
                String pair = a.factionID.compareTo(otherId) < 0 ? a.factionID + "|" + otherId : otherId + "|" + a.factionID;
                if (!done.add(pair)) continue;
                FactionAssessment b = FactionAssessmentManager.get(otherId);
                if (b == null) continue;
                decide(level, diplo, a, b, now);
            }
        }
    }

    private static void decide(ServerLevel level, RecruitsDiplomacyManager diplo,
                               FactionAssessment a, FactionAssessment b, long now) {
        DiplomacyStatus rel = diplo.getRelation(a.factionID, b.factionID);
        double share = FactionAssessmentManager.relativeStrength(a, b);

        if (rel == DiplomacyStatus.ENEMY || diplo.getRelation(b.factionID, a.factionID) == DiplomacyStatus.ENEMY) {
            if (share < STALEMATE_LOW || share > STALEMATE_HIGH) return;
            if (AssaultManager.isPeaceLocked(level, a.factionID, b.factionID, now)) return;
            if (level.f_46441_.m_188503_(CHANCE) != 0) return;
            change(level, diplo, a.factionID, b.factionID, DiplomacyStatus.ENEMY, DiplomacyStatus.NEUTRAL);
            return;
        }
        if (rel == DiplomacyStatus.ALLY) return;

        // A common enemy makes friends.
        for (String enemy : a.enemies) {
            if (b.enemies.contains(enemy)) {
                change(level, diplo, a.factionID, b.factionID, rel, DiplomacyStatus.ALLY);
                return;
            }
        }
        // The strong prey on the weak, one war at a time.
        FactionAssessment strong = share >= WAR_STRENGTH_SHARE ? a : (share <= 1.0 - WAR_STRENGTH_SHARE ? b : null);
        if (strong == null || strong.enemyCount() > 0) return;
        FactionAssessment weak = strong == a ? b : a;
        if (weak.allyCount() > strong.allyCount()) return; // the weak one has friends
        VillageFaction sf = VillageFactionManager.getFaction(strong.factionID);
        if (sf == null || WarReaction.isDefensive(sf, now)) return;
        if (level.f_46441_.m_188503_(CHANCE) != 0) return;
        change(level, diplo, strong.factionID, weak.factionID, rel, DiplomacyStatus.ENEMY);
    }

    private static void change(ServerLevel level, RecruitsDiplomacyManager diplo, String a, String b,
                               DiplomacyStatus before, DiplomacyStatus after) {
        VRDiplomacy.setSymmetric(diplo, a, b, after, level);
        VillageAnnouncer.announceDiplomacy(level, a, b, before, after);
    }
}
