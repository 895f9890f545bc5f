package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.announce.VillageAnnouncer;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.ReputationTier;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsDiplomacyManager.DiplomacyStatus;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * AI villages answer the diplomacy that player factions set towards them in Recruits. A player
 * faction's relation to a village is its offer; the village's relation back is its consent:
 * <ul>
 *   <li>an alliance offer is accepted when the player faction's leader is at least
 *       {@link ReputationTier#TRUSTED} with the village;</li>
 *   <li>a peace offer (neutral towards a village that is at war with it) is accepted once the war
 *       is no longer peace-locked, unless the leader is hated there;</li>
 *   <li>a declaration of war is answered in kind at once.</li>
 * </ul>
 */
public final class PlayerDiplomacyConsent {

    private PlayerDiplomacyConsent() {}

    public static void tick(ServerLevel level) {
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        if (level == null || diplo == null) return;
        long now = level.m_46467_();

        // Player factions with someone online.
        Set<String> playerFactions = new LinkedHashSet<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team t = p.m_5647_();
            if (t == null || VillageFactionManager.isAiVillageFaction(t.m_5758_())) continue;
            if (VillageEnlistment.recruitsFactionOf(t.m_5758_()) != null) playerFactions.add(t.m_5758_());
        }

        for (String player : playerFactions) {
            RecruitsFaction pf = VillageEnlistment.recruitsFactionOf(player);
            UUID leader = pf == null ? null : pf.getTeamLeaderUUID();
            for (VillageFaction v : VillageFactionManager.getAllFactions()) {
                if (v.id == null || v.id.equals(player) || !VillageFactionManager.isAiVillageFaction(v.id)) continue;
                DiplomacyStatus offer = diplo.getRelation(player, v.id);
                DiplomacyStatus answer = diplo.getRelation(v.id, player);
                if (offer == null || offer == answer) continue;
                ReputationTier tier = leader == null ? ReputationTier.NEUTRAL : FactionReputation.tier(leader, v.id);

                boolean accept;
                if (offer == DiplomacyStatus.ALLY) {
                    accept = tier.ordinal() >= ReputationTier.TRUSTED.ordinal() && answer != DiplomacyStatus.ENEMY;
                } else if (offer == DiplomacyStatus.ENEMY) {
                    accept = true;
                } else if (answer == DiplomacyStatus.ENEMY) {
                    accept = tier != ReputationTier.HATED && !AssaultManager.isPeaceLocked(level, v.id, player, now);
                } else {
                    accept = true; // an alliance ended: the village follows
                }
                if (!accept) continue;
                diplo.setRelation(v.id, player, offer, level);
                VillageAnnouncer.announceDiplomacy(level, v.id, player, answer, offer);
            }
        }
    }
}
