package com.example.villagerecruits.claim;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.special.PlayerStance;
import com.example.villagerecruits.special.SpecialFactionManager;
import com.example.villagerecruits.special.SpecialFactionType;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PlayerLoginEvacuation {

    private static final String TAG_CLAIM_OWNER = "VRLogoutClaimOwner";

    /** Evacuation spots are retried over this many expanding search rings. */
    private static final int RING_STEPS = 4;
    /** Candidate bearings sampled per ring. */
    private static final int ANGLES_PER_RING = 12;

    /**
     * Records which faction (if any) owned the claim the player logged out in.
     * When there is no owner the record is cleared, so an unclaimed logout
     * spot never triggers a relocation on return.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A logout in any other level returns before clearing, so an older record survives until
        // the next logout in this level.
        if (level != level.m_7654_().m_129783_()) return;

        CompoundTag data = persistentData(player);
        String owner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, player.m_20183_());
        if (owner == null) {
            data.m_128473_(TAG_CLAIM_OWNER);
        } else {
            data.m_128359_(TAG_CLAIM_OWNER, owner);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // When disabled the record is neither read nor removed; the next logout overwrites or
        // clears it.
        if (!VRConfig.COMMON.LOGIN_EVACUATION_ENABLED.get()) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (level != level.m_7654_().m_129783_()) return;
        // These players skip relocation before the record is consumed, so it stays in place as
        // well.
        if (player.m_7500_() || player.m_5833_()) return;

        CompoundTag data = persistentData(player);
        if (!data.m_128441_(TAG_CLAIM_OWNER)) return; // no prior recorded session state

        String previousOwner = data.m_128461_(TAG_CLAIM_OWNER);
        // The record is removed before any check, so it affects one login only.
        data.m_128473_(TAG_CLAIM_OWNER);

        BlockPos here = player.m_20183_();
        String currentOwner = VillageClaimIntegration.getFactionIdAtClaimCenter(level, here);
        if (currentOwner == null) return;          // ended up in the wilderness: safe
        if (currentOwner.equals(previousOwner)) return; // nothing changed while away

        VillageFaction playerFaction = VillageFactionManager.getFactionForPlayer(player);
        String playerFactionId = playerFaction == null ? null : playerFaction.id;
        if (currentOwner.equals(playerFactionId)) return; // came home

        if (!isHostileToPlayer(currentOwner, playerFactionId)) return;

        // Retreat anchor: the centre of the claim the player stands in,
        // or the player's own position when none is found.
        BlockPos claimCenter = VillageClaimIntegration.getClaimCenterAt(level, here);
        // The anchor is only used by the open-ground fallback.
        if (claimCenter == null) claimCenter = here;

        // Fallback order: nearest claim of the player's own faction, then the nearest allied
        // claim, then open ground near the lost claim.
        BlockPos dest = nearestFriendlyClaimSpot(level, here, playerFactionId, currentOwner, true);
        Component reason = Component.m_237113_("The village you logged out in was conquered while you "
                + "were away. You have been moved to the nearest village of your faction so you "
                + "would not wake up inside an enemy garrison.");
        if (dest == null) {
            dest = nearestFriendlyClaimSpot(level, here, playerFactionId, currentOwner, false);
            reason = Component.m_237113_("The village you logged out in was conquered while you "
                    + "were away, and your faction holds no other village. You have been moved "
                    + "to the nearest allied village so you would not wake up inside an enemy "
                    + "garrison.");
        }
        // No friendly or allied settlement left: put them on open ground
        // away from the village.
        if (dest == null) {
            dest = retreatSpot(level, claimCenter);
            reason = Component.m_237113_("The village you logged out in was conquered while you "
                    + "were away, and there was no friendly or allied village left to send you "
                    + "to. You have been moved to open ground away from the village so you "
                    + "would not wake up inside an enemy garrison.");
        }
        // Nothing to do at all: leave the player in place.
        if (dest == null) return;

        VRTeleport.teleportPlayer(level, player, dest.m_123341_() + 0.5D, dest.m_123342_(), dest.m_123343_() + 0.5D);
        player.m_213846_(reason.m_6881_().m_130940_(ChatFormatting.YELLOW));
    }

    /** Hostility test that also covers humans standing in a special-faction claim. */
    private static boolean isHostileToPlayer(String claimOwnerId, String playerFactionId) {
        if (playerFactionId != null) {
            return FactionTargeting.atWar(claimOwnerId, playerFactionId);
        }
        SpecialFactionType type = SpecialFactionManager.typeOf(VillageFactionManager.getFaction(claimOwnerId));
        return type != null && type.playerStance() == PlayerStance.HOSTILE;
    }

    /**
     * Nearest village-arrival spot in any claim matching the wanted
     * relationship to the player: their own faction when {@code sameFactionOnly},
     * otherwise any allied faction.  The conquering faction is always excluded.
     */
    private static BlockPos nearestFriendlyClaimSpot(ServerLevel level, BlockPos from,
                                                     String playerFactionId, String conquerorId,
                                                     boolean sameFactionOnly) {
        // Factionless players skip both claim searches and go straight to open ground.
        if (playerFactionId == null) return null; // factionless: no allies to send them to
        RecruitsClaimSaveData claimData = VillageClaimIntegration.getClaimData(level);
        if (claimData == null) return null;

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (RecruitsClaim claim : claimData.getAllClaims()) {
            if (claim == null) continue;
            String owner = claim.getOwnerFactionStringID();
            if (owner == null || owner.equals(conquerorId)) continue;
            boolean acceptable = sameFactionOnly
                    ? owner.equals(playerFactionId)
                    : !owner.equals(playerFactionId)
                            && FactionTargeting.allied(playerFactionId, owner);
            if (!acceptable) continue;
            ChunkPos center = claim.getCenter();
            if (center == null) continue;
            // Claim centres are taken at the middle of the centre chunk, e.g. chunk 3 gives block
            // 56.
            BlockPos pos = surfaceOf(level, center.f_45578_ * 16 + 8, center.f_45579_ * 16 + 8);
            double d = pos.m_123331_(from);
            if (d < bestDist) { bestDist = d; best = pos; }
        }
        if (best == null) return null;
        BlockPos spot = VRSpawn.villageArrivalSpot(level, best);
        // Falls back to the bare surface position when no arrival spot is found.
        return spot != null ? spot : best;
    }

    /**
     * Finds a surface spot on rings around the lost claim centre that lies at
     * least the configured distance from every claim centre.  Returns null if
     * no suitable spot turned up.
     */
    private static BlockPos retreatSpot(ServerLevel level, BlockPos from) {
        int baseRadius = VRConfig.COMMON.LOGIN_EVACUATION_RETREAT_DISTANCE.get();
        int minVillageDist = VRConfig.COMMON.LOGIN_EVACUATION_MIN_VILLAGE_DISTANCE.get();
        List<BlockPos> villages = allClaimCenters(level);

        // A random start bearing makes the twelve 30-degree samples differ on each login.
        double angleOffset = level.f_46441_.m_188500_() * Math.PI * 2;
        for (int step = 0; step < RING_STEPS; step++) {
            // The rings widen by at least 32 blocks, e.g. a base of 100 gives 100, 150, 200, 250,
            // and a base of 40 gives 40, 72, 104, 136.
            int radius = baseRadius + step * Math.max(32, baseRadius / 2);
            for (int i = 0; i < ANGLES_PER_RING; i++) {
                double angle = angleOffset + (Math.PI * 2) * i / ANGLES_PER_RING;
                int x = from.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
                int z = from.m_123343_() + (int) Math.round(Math.sin(angle) * radius);

                if (!isFarFromVillages(x, z, villages, minVillageDist)) continue;
                BlockPos spot = safeSurfaceSpot(level, x, z);
                if (spot != null) return spot;
            }
        }
        return null;
    }

    private static List<BlockPos> allClaimCenters(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        RecruitsClaimSaveData claimData = VillageClaimIntegration.getClaimData(level);
        if (claimData == null) return out;
        for (RecruitsClaim claim : claimData.getAllClaims()) {
            if (claim == null) continue;
            ChunkPos c = claim.getCenter();
            if (c == null) continue;
            // y is left at 0 because only x and z are compared.
            out.add(new BlockPos(c.f_45578_ * 16 + 8, 0, c.f_45579_ * 16 + 8));
        }
        return out;
    }

    private static boolean isFarFromVillages(int x, int z, List<BlockPos> centers, int minDistance) {
        // Squaring in long avoids int overflow for large distances and coordinates.
        long minSq = (long) minDistance * (long) minDistance;
        for (BlockPos c : centers) {
            long dx = x - c.m_123341_();
            long dz = z - c.m_123343_();
            // Strictly less, so a spot exactly at minDistance counts as far enough.
            if (dx * dx + dz * dz < minSq) return false;
        }
        return true;
    }

    /**
     * Checks an (x, z) column for a dry, standable spot under open sky and
     * returns the surface position, or null if there is none.
     */
    private static BlockPos safeSurfaceSpot(ServerLevel level, int x, int z) {
        level.m_6325_(x >> 4, z >> 4); // force-load the candidate chunk
        BlockPos feet = surfaceOf(level, x, z);
        // A height at or just above the minimum build height means the column has no ground.
        if (feet.m_123342_() <= level.m_141937_() + 1) return null;

        BlockPos below = feet.m_7495_();
        if (!level.m_6425_(below).m_76178_()) return null;  // fluid below
        if (!level.m_6425_(feet).m_76178_()) return null;   // fluid at feet
        if (!VRSpawn.isStandable(level, feet)) return null; // walkable solid surface
        if (!level.m_45527_(feet)) return null;             // not open to the sky

        return feet;
    }

    private static BlockPos surfaceOf(ServerLevel level, int x, int z) {
        // The heightmap gives the first free block above the surface, which is used as the feet
        // position.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static CompoundTag persistentData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }
}
