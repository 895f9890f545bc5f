package com.example.villagerecruits.claim;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.diplomacy.AssaultRewardManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageNameGenerator;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.npcgroups.AttackGroupManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * Keeps village centres with the faction that holds them. When a village's Recruits claim changes
 * owner (a siege won, a fast conquest), the centre moves from the losing {@link VillageFaction} to the
 * winner, and both sides' war posture is updated.
 */
public final class VillageClaimConquestHandler {

    private VillageClaimConquestHandler() {}

    /**
     * True when the claim at {@code center} is a village claim (it holds a village centre) owned by
     * {@code factionId}.
     */
    public static boolean isVillageClaim(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return false;
        return factionId.equals(VillageClaimIntegration.getFactionIdAtClaimCenter(level, center));
    }

    /**
     * Hands the village claim at {@code center} from {@code fromId} to {@code toId}, tells the
     * players of both factions {@code why}, and moves the centre over.
     *
     * @return false when there is no such claim or no Recruits faction {@code toId}
     */
    public static boolean handOver(ServerLevel level, BlockPos center, String fromId, String toId, String why) {
        if (level == null || center == null || toId == null) return false;
        RecruitsClaim claim = VillageClaimIntegration.getClaimAt(level, center);
        if (claim == null || FactionEvents.recruitsFactionManager == null) return false;
        RecruitsFaction winner = FactionEvents.recruitsFactionManager.getFactionByStringID(toId);
        if (winner == null) return false;
        claim.setOwnerFaction(winner);
        RecruitsClaimSaveData data = VillageClaimIntegration.getClaimData(level);
        if (data != null) data.m_77762_();
        VillageClaimIntegration.invalidateClaimVillageCache();

        Component msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(why).m_130940_(ChatFormatting.YELLOW));
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team t = p.m_5647_();
            if (t != null && (t.m_5758_().equals(fromId) || t.m_5758_().equals(toId))) p.m_213846_(msg);
        }
        transferConqueredCenters(level);
        return true;
    }

    /**
     * Moves every village centre whose claim is now owned by another faction to that faction.
     *
     * @return how many centres changed hands
     */
    public static int transferConqueredCenters(ServerLevel level) {
        if (level == null) return 0;
        List<BlockPos[]> moved = new ArrayList<>();
        List<String[]> sides = new ArrayList<>();
        synchronized (VillageFactionManager.FACTION_LOCK) {
            for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
                BlockPos c = e.getKey();
                String owner = e.getValue();
                VillageFaction holder = holderOf(c);
                if (holder == null || owner.equals(holder.id)) continue;

                // Off the loser's list; its next centre becomes the capital when the capital fell.
                if (c.equals(holder.center)) {
                    holder.center = holder.additionalCenters.isEmpty() ? null : holder.additionalCenters.remove(0);
                } else {
                    holder.additionalCenters.remove(c);
                }
                VillageFaction winner = VillageFactionManager.getOrCreate(owner);
                if (winner.center == null) winner.center = c;
                else winner.addCenterIfAbsent(c);
                moved.add(new BlockPos[]{c});
                sides.add(new String[]{owner, holder.id});
            }
        }
        if (moved.isEmpty()) return 0;
        VillageFactionSaveData.get(level).m_77762_();
        VillageClaimIntegration.invalidateClaimVillageCache();

        // Side effects run outside the faction lock.
        for (int i = 0; i < moved.size(); i++) {
            BlockPos c = moved.get(i)[0];
            String winner = sides.get(i)[0];
            String loser = sides.get(i)[1];
            String what = "conquest of " + VillageNameGenerator.nameFor(c);
            VillageNPCGroupManager.removeGroup(level, loser, c);
            AttackGroupManager.onConquest(level, winner);
            AssaultRewardManager.onConquest(level, c, winner);
            WarReaction.note(level, winner, true, c, what);
            WarReaction.note(level, loser, false, c, what);
            if (VillageFactionManager.DEBUG) {
                System.out.println("[VillageRecruits] centre " + c + " passed from " + loser + " to " + winner);
            }
        }
        return moved.size();
    }

    /** The faction that lists {@code center} among its centres, or null. */
    private static VillageFaction holderOf(BlockPos center) {
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (center.equals(f.center) || f.additionalCenters.contains(center)) return f;
        }
        return null;
    }
}
