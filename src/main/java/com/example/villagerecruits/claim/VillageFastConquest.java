package com.example.villagerecruits.claim;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageNameGenerator;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Ends a siege as soon as it is decided: when a village's garrison is gone and an attacking party
 * of another faction stands at its centre, the village claim passes to the attacker at once instead
 * of waiting out Recruits' siege timer. Then every conquered centre is moved to its new owner
 * ({@link VillageClaimConquestHandler#transferConqueredCenters}).
 */
public final class VillageFastConquest {

    private VillageFastConquest() {}

    /** How close attackers must stand to the centre to take it. */
    private static final double TAKE_RADIUS = 24.0;

    /** Runs every 40 ticks from the world tick. */
    public static void tick(ServerLevel level) {
        if (level == null || !VillageFactionManager.isVillageDimensionAllowed(level)) return;
        double garrisonRadius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();

        Map<BlockPos, String> centers = new LinkedHashMap<>(VillageClaimIntegration.getAllCentersWithFactions(level));
        for (Map.Entry<BlockPos, String> e : centers.entrySet()) {
            BlockPos center = e.getKey();
            String owner = e.getValue();
            if (!level.m_143340_(center)) continue; // unloaded: no one there to fight

            String attacker = dominantAttacker(level, center, owner);
            if (attacker == null) continue;
            if (hasDefenders(level, center, owner, Math.max(TAKE_RADIUS, garrisonRadius))) continue;
            VillageClaimConquestHandler.handOver(level, center, owner, attacker,
                    VillageNameGenerator.nameFor(center) + " has fallen: its last defenders are gone and "
                            + attacker + " takes the village from " + owner + ".");
        }
        // Sieges Recruits decided on its own are moved over here too.
        VillageClaimConquestHandler.transferConqueredCenters(level);
    }

    /** The faction with the most attacking recruits sent against this centre and standing at it. */
    private static String dominantAttacker(ServerLevel level, BlockPos center, String owner) {
        Map<String, Integer> counts = new HashMap<>();
        List<AbstractRecruitEntity> near = level.m_6443_(AbstractRecruitEntity.class,
                new AABB(center).m_82400_(TAKE_RADIUS), r -> r.m_6084_() && r.getPersistentData().m_128471_("VR_Attacker"));
        for (AbstractRecruitEntity r : near) {
            Team t = r.m_5647_();
            if (t == null || t.m_5758_().equals(owner)) continue;
            if (!targets(r.getPersistentData(), center)) continue;
            counts.merge(t.m_5758_(), 1, Integer::sum);
        }
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            if (c.getValue() > bestCount) {
                bestCount = c.getValue();
                best = c.getKey();
            }
        }
        return best;
    }

    /** True when the recruit's recorded attack target is this centre's column. */
    private static boolean targets(CompoundTag pd, BlockPos center) {
        if (!pd.m_128441_("VR_AttackCX")) return false;
        return pd.m_128451_("VR_AttackCX") == center.m_123341_() && pd.m_128451_("VR_AttackCZ") == center.m_123343_();
    }

    /** True while a living, non-attacking recruit of the owner stands within {@code radius}. */
    private static boolean hasDefenders(ServerLevel level, BlockPos center, String owner, double radius) {
        return !level.m_6443_(AbstractRecruitEntity.class, new AABB(center).m_82400_(radius),
                r -> r.m_6084_() && !r.getPersistentData().m_128471_("VR_Attacker")
                        && r.m_5647_() != null && owner.equals(r.m_5647_().m_5758_())).isEmpty();
    }
}
