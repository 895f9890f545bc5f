package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Ruft Recruits eines NPC-Dorfes per Teleport zu einem Ankerpunkt zurück und
 * verteilt sie dabei gleichmäßig im Kreis darum. Recruits mit den Markierungen
 * VR_Attacker oder VR_InAttack bleiben unberührt.
 */
public final class VillageRecallManager {

    private VillageRecallManager() {}

    public static void recallToCenter(ServerLevel level, String factionId, BlockPos searchCenter) {
        if (!VRConfig.COMMON.RECALL_ON_ATTACK_ENABLED.get()) return;
        if (level == null || factionId == null || factionId.isEmpty() || searchCenter == null) return;

        // Ohne Dorfgruppe in der Nähe gibt es nichts zurückzurufen.
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, searchCenter, 64.0);
        if (group == null) return;

        // Without a patrol center, the recruits gather at the position that started the search.
        BlockPos anchor = (group.patrolCenter != null) ? group.patrolCenter : searchCenter;

        // Gemeinsames Ziel und Zielsuche der Gruppe verwerfen.
        group.sharedTarget = null;
        group.targetFinder = null;

        // Leader mit einschließen, damit der Trupp geschlossen zurückkehrt.
        List<UUID> ids = new ArrayList<>(group.members);
        if (group.leader != null && !ids.contains(group.leader)) ids.add(group.leader);
        if (ids.isEmpty()) return;

        double radius = VRConfig.COMMON.RECALL_RADIUS.get();
        int placed = 0;
        // Angles are spread over all ids, but placed counts only teleported recruits. With 4 ids
        // and one skipped, the rest land at 0, 90 and 180 degrees, leaving a gap.
        int slots = Math.max(1, ids.size());

        for (UUID id : ids) {
            Entity e = level.m_8791_(id);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            if (!r.m_6084_() || r.m_213877_()) continue;
            // Angreifer nicht aus einem laufenden Angriff reißen.
            if (r.getPersistentData().m_128471_("VR_Attacker")
                    || r.getPersistentData().m_128471_("VR_InAttack")) continue;

            // Gleichmäßig im Kreis um den Anker verteilen.
            double ang = 2.0 * Math.PI * placed / slots;
            BlockPos spot = VRSpawn.deploySpotAround(level, anchor, radius, ang);

            VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            if (r.m_5448_() != null) r.m_6710_(null);
            r.m_21573_().m_26573_();
            placed++;
        }
    }

    /**
     * Teleportiert Verteidiger, die mindestens {@code stragglerDistance} vom
     * Anker entfernt sind und zuletzt nicht im Kampf waren, zum Anker zurück.
     * Nur wenn {@code maxDefenders} positiv ist und nicht überschritten wird.
     * Liefert die Anzahl zurückgerufener Recruits.
     */
    public static int recallStragglers(
            ServerLevel level,
            BlockPos anchor,
            List<AbstractRecruitEntity> defenders,
            int maxDefenders,
            double stragglerDistance,
            long now,
            int combatGraceTicks
    ) {
        if (!VRConfig.COMMON.SIEGE_RECALL_STRAGGLERS.get()) return 0;
        if (level == null || anchor == null || defenders == null || defenders.isEmpty()) return 0;
        // Only groups at or below maxDefenders are recalled. A larger group returns 0 and nobody
        // moves.
        if (maxDefenders <= 0 || defenders.size() > maxDefenders) return 0;

        double minSq = stragglerDistance * stragglerDistance;
        double radius = VRConfig.COMMON.RECALL_RADIUS.get();
        int placed = 0;
        // slots counts every defender, including those that stay, so the recalled ones fill only
        // part of the circle.
        int slots = Math.max(1, defenders.size());

        for (AbstractRecruitEntity r : defenders) {
            if (r == null || !r.m_6084_() || r.m_213877_()) continue;
            if (r.getPersistentData().m_128471_("VR_Attacker")
                    || r.getPersistentData().m_128471_("VR_InAttack")) continue;
            // Compared as squares against the anchor's block center; a stragglerDistance of 24
            // gives 576.
            if (r.m_20275_(anchor.m_123341_() + 0.5, r.m_20186_(), anchor.m_123343_() + 0.5) < minSq) continue;
            // Wer innerhalb der Schonfrist einen Gegner hatte, bleibt, wo er ist.
            if (RecruitCombatActivity.recentOpponent(r, now, combatGraceTicks) != null) continue;

            double ang = 2.0 * Math.PI * placed / slots;
            BlockPos spot = VRSpawn.deploySpotAround(level, anchor, radius, ang);
            VRTeleport.hardTeleport(level, r, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            if (r.m_5448_() != null) r.m_6710_(null);
            r.m_21573_().m_26573_();
            placed++;
        }
        // Counts teleported recruits only.
        return placed;
    }
}
