package com.example.villagerecruits.rebellion;

import com.example.villagerecruits.claim.VillageClaimConquestHandler;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageNameGenerator;
import com.example.villagerecruits.network.VRQueries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Team;

/**
 * Outlying villages left without a single soldier, next door to an AI village at war with their
 * holder, rise up and go over to that neighbour. A village first falls into unrest (its holder's
 * players are warned); if it is still unguarded after {@link #UNREST_TICKS} it defects.
 * A faction's capital never rebels.
 */
public final class VillageRebellionManager {

    private VillageRebellionManager() {}

    /** Time between the warning and the defection. */
    public static final long UNREST_TICKS = 2400L;

    private record Unrest(String holderId, String rebelToId, long due) {}

    /** Villages in unrest by centre. */
    private static final Map<BlockPos, Unrest> PENDING = new LinkedHashMap<>();

    /** Every {@code REBELLION_EVAL_INTERVAL}: looks for unrest among AI-held villages. */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            if (VillageFactionManager.isAiVillageFaction(e.getValue())) consider(level, e.getValue(), e.getKey());
        }
    }

    /** Every 20 ticks: villages whose unrest ran its course defect, unless a garrison came back. */
    public static void tickPending(ServerLevel level) {
        if (level == null || PENDING.isEmpty()) return;
        long now = level.m_46467_();
        Iterator<Map.Entry<BlockPos, Unrest>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Unrest> e = it.next();
            BlockPos c = e.getKey();
            Unrest u = e.getValue();
            if (now < u.due()) continue;
            it.remove();
            if (!u.holderId().equals(VillageClaimIntegration.getFactionIdAtClaimCenter(level, c))) continue;
            if (VRQueries.countRecruitsAtCenter(level, u.holderId(), c) > 0) continue;
            if (!FactionTargeting.atWar(u.holderId(), u.rebelToId())) continue;
            VillageClaimConquestHandler.handOver(level, c, u.holderId(), u.rebelToId(),
                    VillageNameGenerator.nameFor(c) + " has risen against " + u.holderId()
                            + " and joined " + u.rebelToId() + ".");
        }
    }

    /**
     * Puts the village at {@code center} held by {@code holderId} into unrest when it is not the
     * capital, has no soldier and borders an AI village at war with its holder.
     */
    public static void consider(ServerLevel level, String holderId, BlockPos center) {
        if (holderId == null || center == null || PENDING.containsKey(center)) return;
        VillageFaction holder = VillageFactionManager.getFaction(holderId);
        if (holder == null || center.equals(holder.center)) return;
        if (VRQueries.countRecruitsAtCenter(level, holderId, center) > 0) return;
        String rebelTo = hostileNeighbour(level, holderId, center);
        if (rebelTo == null) return;
        PENDING.put(center, new Unrest(holderId, rebelTo, level.m_46467_() + UNREST_TICKS));
        Component msg = Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Unrest in " + VillageNameGenerator.nameFor(center) + " ["
                        + center.m_123341_() + ", " + center.m_123343_() + "]: with no soldier left, its people look to "
                        + rebelTo + ". Send a garrison or lose the village.").m_130940_(ChatFormatting.RED));
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            Team t = p.m_5647_();
            if (t != null && t.m_5758_().equals(holderId)) p.m_213846_(msg);
        }
    }

    /** The AI faction at war with {@code holderId} whose village is nearest, within ATTACK_RADIUS. */
    private static String hostileNeighbour(ServerLevel level, String holderId, BlockPos center) {
        long r2 = (long) VRConfig.COMMON.ATTACK_RADIUS.get() * VRConfig.COMMON.ATTACK_RADIUS.get();
        String best = null;
        long bestDist = Long.MAX_VALUE;
        for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            String other = e.getValue();
            if (other.equals(holderId) || !VillageFactionManager.isAiVillageFaction(other)) continue;
            if (!FactionTargeting.atWar(holderId, other)) continue;
            long dx = e.getKey().m_123341_() - center.m_123341_(), dz = e.getKey().m_123343_() - center.m_123343_();
            long d = dx * dx + dz * dz;
            if (d <= r2 && d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }
}
