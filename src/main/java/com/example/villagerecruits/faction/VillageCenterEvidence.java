package com.example.villagerecruits.faction;

import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Evidence that a record's {@link VillageFaction#center} still hosts a village: a city plan
 * or tower footprint at the center, or a recruit block near it in a loaded chunk.
 */
public final class VillageCenterEvidence {

	private VillageCenterEvidence() {}

	/** Horizontal radius around the center searched for a recruit block. */
	private static final int RECRUIT_BLOCK_RADIUS = 24;

	/** Whether {@code center}'s chunk is loaded — the precondition for looking for evidence. */
	public static boolean readable(ServerLevel level, BlockPos center) {
		if (level == null || center == null) return false;
		// The >> 4 shift turns block coordinates into chunk coordinates; a null chunk means the
		// chunk is not loaded.
		return level.m_7726_().m_7131_(center.m_123341_() >> 4, center.m_123343_() >> 4) != null;
	}

	/** Whether a village stands at or near {@code center}. */
	public static boolean exists(ServerLevel level, BlockPos center) {
		if (level == null || center == null) return false;
		// Plan and footprint lookups come first because they need no loaded chunk; only the
		// recruit-block search does.
		if (CityPlanManager.getByCenter(center) != null) return true; // a city is there
		if (TowerFootprint.of(center) != null) return true;           // our tower is there
		if (!readable(level, center)) return false;                   // chunk not loaded: no evidence
		return VillageFactionManager.findNearestRecruitBlock(level, center,
				RECRUIT_BLOCK_RADIUS) != null;
	}
}
