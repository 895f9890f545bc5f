/*
 * Decides hostility and alliance between recruits, players and other mobs. A faction is the name
 * of an entity's scoreboard team. War and alliance come from the Recruits diplomacy manager and
 * count if either side declares them. isEnemy applies its rules in a fixed order: bandit status,
 * shared team, then player stance, barring and hostility tracking, faction war, owner standing for
 * faction-less recruits, and finally mob category and provocation for neutral mobs.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.convoy.ConvoyRaids;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsDiplomacyManager;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

public final class FactionTargeting {

    private FactionTargeting() {}

    public static String factionOf(LivingEntity e) {
        if (e == null) return null;

        Team team = e.m_5647_();
        if (team != null) return team.m_5758_();
        return null;
    }

    public static boolean atWar(String factionA, String factionB) {

        // Unknown or identical factions are never at war.
        if (factionA == null || factionB == null || factionA.equals(factionB)) return false;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;
        // Without a diplomacy manager, nothing counts as war.
        if (diplo == null) return false;
        return diplo.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY
                || diplo.getRelation(factionB, factionA) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    private static PlayerStance playerStanceOf(String factionId) {
        SpecialFactionType t =
                SpecialFactionManager.typeOf(
                        VillageFactionManager.getFaction(factionId));
        // A faction without a special type defaults to a neutral stance toward players.
        return t == null ? PlayerStance.NEUTRAL : t.playerStance();
    }

    public static boolean allied(String factionA, String factionB) {

        if (factionA == null || factionB == null) return false;
        // Here an identical faction counts as allied, unlike in atWar, where it returns false.
        if (factionA.equals(factionB)) return true;
        RecruitsDiplomacyManager diplo = FactionEvents.recruitsDiplomacyManager;

        if (diplo == null) return false;
        return diplo.getRelation(factionA, factionB) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY
                || diplo.getRelation(factionB, factionA) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    /** Allied by faction diplomacy or by sharing a real owner. */
    public static boolean areAllied(LivingEntity first, LivingEntity second) {
        // An entity is never its own ally.
        if (first == null || second == null || first == second) return false;
        if (allied(factionOf(first), factionOf(second))) return true;
        // ownerFriendly is one-sided, so both directions are tried. A player and their own recruit
        // are therefore allied in either argument order.
        return ownerFriendly(first, second) || ownerFriendly(second, first);
    }

    public static UUID realOwnerOf(LivingEntity entity) {

        if (entity instanceof AbstractRecruitEntity r) {
            UUID owner = r.getOwnerUUID();

			/* The placeholder owner does not count as a real owner. */
            if (owner == null || owner.equals(VillageFactionManager.FAKE_OWNER)) {
                return null;
            }
            return owner;
        }
        return null;
    }

    /** True when e is a recruit with a real owner and other is that owner or a recruit of the same owner. */
    private static boolean ownerFriendly(LivingEntity e, LivingEntity other) {

        if (e instanceof AbstractRecruitEntity r) {
            UUID owner = r.getOwnerUUID();

            if (owner == null || owner.equals(VillageFactionManager.FAKE_OWNER)) return false;
            if (other instanceof Player p) return owner.equals(p.m_20148_());
            if (other instanceof AbstractRecruitEntity r2) {
                UUID o2 = r2.getOwnerUUID();

                // owner is already known to be real at this point, so equality also rules out a
                // placeholder owner on r2.
                return o2 != null && owner.equals(o2);
            }
        }

        return false;
    }

    public static boolean isEnemy(AbstractRecruitEntity source, LivingEntity target) {

        // Dead targets are never enemies.
        if (source == null || target == null || target == source || !target.m_6084_()) return false;

        boolean sourceBandit = ConvoyRaids.isBandit(source);
        boolean targetBandit = ConvoyRaids.isBandit(target);

        if (sourceBandit && targetBandit) return false;

        // Bandits and non-bandits always fight. This rule comes before any team, faction or player
        // check, so it applies even to players for whom m_7500_ or m_5833_ holds.
        if (sourceBandit != targetBandit) return true;

        String myFaction = factionOf(source);
        // Apart from the bandit rule, a source without a faction has no enemies.
        if (myFaction == null || myFaction.isEmpty()) return false;

		/* Members of the same scoreboard team are never enemies. */
        try {
            if (source.m_5647_() != null && target.m_5647_() != null
                    && source.m_5647_() == target.m_5647_()) return false;
        } catch (Throwable ignored) {
        }

        String theirFaction = factionOf(target);
        if (target instanceof Player p) {

            // A player for whom m_7500_ or m_5833_ holds is never targeted by this path.
            if (p.m_7500_() || p.m_5833_()) return false;

            // Hostile stance and barring both yield to alliance, so a barred player in an allied
            // faction is left alone.
            if (playerStanceOf(myFaction) == PlayerStance.HOSTILE
                    && !allied(myFaction, theirFaction)) return true;

            if (FactionReputation.isBarred(p.m_20148_(), myFaction)
                    && !allied(myFaction, theirFaction)) return true;

			/*
			 * If the player is in a known faction AT WAR with ours, target regardless of
			 * reputation.
			 */
            if (theirFaction != null && !theirFaction.isEmpty() && atWar(myFaction, theirFaction)) return true;

			/*
			 * Friendly special factions leave players alone unless barred or at war.
			 */
            if (playerStanceOf(myFaction) == PlayerStance.FRIENDLY) {
                return false;
            }

            // Otherwise PlayerHostilityTracker decides, keyed by faction, player id and the
            // world's m_46467_ value.
            return PlayerHostilityTracker.isHostile(myFaction, p.m_20148_(), source.m_9236_().m_46467_());
        }

		/* Any other known faction we are at war with. */
        if (theirFaction != null && !theirFaction.isEmpty()) {
            return atWar(myFaction, theirFaction);
        }

		/*
		 * Faction-less recruits: hostile stance attacks them, otherwise they are
		 * judged by their real owner's standing.
		 */
        if (target instanceof AbstractRecruitEntity) {
            // A faction-less recruit is attacked outright under a hostile stance. Otherwise a
            // recruit with no real owner, meaning a null or placeholder owner, is left alone.
            if (playerStanceOf(myFaction) == PlayerStance.HOSTILE) return true;
            UUID owner = realOwnerOf(target);
            if (owner == null) return false;
            if (FactionReputation.isBarred(owner, myFaction)) return true;
            return PlayerHostilityTracker.isHostile(myFaction, owner, source.m_9236_().m_46467_());
        }
        try {
            // A mob whose type category reports m_21609_ is never targeted. Every other mob that
            // is not a NeutralMob always is.
            if (target.m_6095_().m_20674_().m_21609_()) return false;
            if (!(target instanceof NeutralMob)) return true;
            return neutralProvoked(source, target);
        } catch (Throwable ignored) {
            // Any exception thrown during these checks means not an enemy.
            return false;
        }
    }

    private static boolean neutralProvoked(AbstractRecruitEntity source, LivingEntity target) {

        // A neutral mob counts as provoked in three cases: it is the entity the source's m_21188_
        // returns, it is targeting any recruit, or its own m_21188_ is a recruit.
        if (source.m_21188_() == target) return true;

        if (target instanceof Mob m && m.m_5448_() instanceof AbstractRecruitEntity) return true;

        if (target.m_21188_() instanceof AbstractRecruitEntity) return true;

        return false;
    }
}
