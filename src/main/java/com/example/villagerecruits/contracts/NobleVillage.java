package com.example.villagerecruits.contracts;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.scores.Team;

/**
 * Resolves "the village this Noble stands for" from a Noble entity.
 *
 * <p>The faction is the Noble's team when that names a known faction, else the
 * faction claiming the Noble's position; the center is that faction's center
 * nearest to the Noble.
 */
public record NobleVillage(String factionId, BlockPos center, long centerKey) {

    /** Null when no village is known/claimed at the Noble — no contracts to issue there. */
    public static NobleVillage of(ServerLevel level, VillagerNobleEntity noble) {
        if (level == null || noble == null) return null;
        String factionId = null;
        Team team = noble.m_5647_();
        // A team name counts only when it is a known faction id. Otherwise the claim at the
        // Noble's position decides.
        if (team != null && VillageFactionManager.getFaction(team.m_5758_()) != null) {
            factionId = team.m_5758_();
        }
        if (factionId == null) {
            // Fall back to the claim at the Noble's own position.
            factionId = VillageClaimIntegration.getFactionIdAt(level, noble.m_20183_());
        }
        if (factionId == null) return null;

        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        // A claimed id that no longer resolves to a faction gives null rather than a half-filled
        // village.
        if (faction == null) return null;
        // In a faction with several centers, the Noble belongs to the center closest to where it
        // currently stands.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, noble.m_20183_());
        if (center == null) return null;
        return new NobleVillage(factionId, center, VillageFaction.centerKey(center));
    }
}
