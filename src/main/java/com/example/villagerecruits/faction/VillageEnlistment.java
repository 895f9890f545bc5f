package com.example.villagerecruits.faction;

import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.recruits.world.RecruitsFactionManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Rules for players enlisting in village factions, plus faction-id lookups.
 */
public final class VillageEnlistment {

	private VillageEnlistment() {}

	/** Phrase that enlists you when spoken within {@link #ENLIST_RADIUS}. */
	public static final String PHRASE = "I would like to join your army";

	/** Blocks from the village center within which the phrase enlists you. */
	public static final int ENLIST_RADIUS = 15;

	/**
	 * True when a faction can be joined: it is not special, and it is one of our villages
	 * (the {@code village_} prefix) or its recruitsFaction's team leader is the shared
	 * sentinel owner ({@link VillageFactionManager#FAKE_OWNER}).
	 */
	public static boolean isJoinable(String factionId, RecruitsFaction recruitsFaction) {
		if (factionId == null || factionId.isEmpty() || recruitsFaction == null) return false;
		// Special factions cannot be joined.
		if (isSpecial(factionId)) return false;
		// Reached only for non-special factions, so the prefix alone never admits a special one.
		if (factionId.startsWith("village_")) return true;
		// Otherwise joinable when its leader is the shared sentinel owner.
		return VillageFactionManager.FAKE_OWNER.equals(recruitsFaction.getTeamLeaderUUID());
	}

	/** {@link #isJoinable} for this player. No player → same as {@link #isJoinable}. */
	public static boolean isJoinable(ServerPlayer player, String factionId, RecruitsFaction recruitsFaction) {
		// The faction rule is checked first, so reputation is only consulted for joinable
		// factions.
		return isJoinable(factionId, recruitsFaction) && mayPlayerJoin(player, factionId);
	}

	/**
	 * Whether FactionReputation lets this player join the faction. A null player is allowed.
	 */
	public static boolean mayPlayerJoin(ServerPlayer player, String factionId) {
		// A null player short-circuits to true, which lets callers without a player reuse the
		// player overload.
		return player == null || FactionReputation.mayJoin(player.m_20148_(), factionId);
	}

	/** True when the faction is a special faction. */
	public static boolean isSpecial(String factionId) {
		if (factionId == null || factionId.isEmpty()) return false;
		// Decided by the VillageFaction record for the id, not by the RecruitsFaction.
		return SpecialFactionManager.isSpecial(VillageFactionManager.getFaction(factionId));
	}

	// ── Faction-id → RecruitsFaction / player-faction resolution ─────────────────────────────

	/** The RecruitsFaction by id; null when absent or the manager is unavailable. */
	public static RecruitsFaction recruitsFactionOf(String factionId) {
		if (factionId == null || factionId.isEmpty()) return null;
		RecruitsFactionManager mgr = FactionEvents.recruitsFactionManager;
		return mgr == null ? null : mgr.getFactionByStringID(factionId);
	}

	/**
	 * The RecruitsFaction matching the player's scoreboard team name. Null when none.
	 */
	public static RecruitsFaction playerFactionOf(ServerPlayer player) {
		if (player == null) return null;
		Team team = player.m_5647_();
		// The scoreboard team name is taken as the faction id.
		return team == null ? null : recruitsFactionOf(team.m_5758_());
	}

	/** True when the player belongs to no recruitsFaction. */
	public static boolean isFactionless(ServerPlayer player) {
		// A null player counts as not factionless, so it never gets a hint.
		return player != null && playerFactionOf(player) == null;
	}

	/** Scoreboard-team display name for the faction id, or the id itself when there is no team. */
	public static net.minecraft.network.chat.Component displayName(ServerPlayer player, String factionId) {
		// Needs a non-null player, since the team is looked up on the scoreboard of the player's
		// level.
		PlayerTeam team = player.m_284548_().m_6188_().m_83489_(factionId);
		return team != null ? team.m_83364_() : net.minecraft.network.chat.Component.m_237113_(factionId);
	}
}
