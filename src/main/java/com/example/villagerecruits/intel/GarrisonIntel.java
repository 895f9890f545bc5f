package com.example.villagerecruits.intel;

import com.example.villagerecruits.assessment.CombatStrength;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * What a faction's garrison at one village looks like, measured from the ground.
 *
 * Never enumerates the level: it starts from the village group nearest
 * {@code center} and adds the loaded recruits inside a bounded box around it.
 */
public final class GarrisonIntel {

    private GarrisonIntel() {}

    /** A survey of resistance. {@code soldiers} counts the village group's
     *  members plus loose recruits of the faction in range, {@code strength}
     *  folds in each fighter's equipment ({@link CombatStrength}) and
     *  {@code firearms} counts loaded units that carry a firearm. */
    public record Report(int soldiers, double strength, double avgArmor, int firearms) {}

    /**
     * Null inputs give an all-zero report. The seen set spans both passes, so a group member also
     * standing in the box, or an id listed twice, is counted once.
     */
    public static Report survey(ServerLevel level, String factionId, BlockPos center, double radius) {
        if (level == null || factionId == null || center == null) return new Report(0, 0.0, 0.0, 0);
        Set<UUID> seen = new HashSet<>();
        int soldiers = 0;
        double strength = 0.0;
        double armorTotal = 0.0;
        int armed = 0, firearms = 0;

        // Pass 1 — the recruit group of this village. Members that resolve to
        // a living loaded recruit have their equipment inspected; the rest
        // count with the flat unloaded weight (see CombatStrength) instead of
        // being assumed unarmed.
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, radius);
        if (group != null) {
            for (var id : group.members) {
                // Duplicate member ids are skipped here, before they can add to the headcount or
                // strength.
                if (!seen.add(id)) continue;
                soldiers++;
                var e = level.m_8791_(id);
                if (e instanceof AbstractRecruitEntity r && !r.m_21224_()) {
                    // Only the group's recorded leader is surveyed with the leader flag; loose
                    // recruits in pass 2 never are.
                    strength += CombatStrength.of(r, id.equals(group.leader));
                    armorTotal += r.m_21230_();
                    armed++;
                    if (CombatStrength.hasFirearm(r)) firearms++;
                } else {
                    // Such members still add to soldiers but not to armorTotal or armed, so they
                    // leave the armor average alone.
                    strength += CombatStrength.unloaded();
                }
            }
        }

        // Pass 2 — loaded recruits of the faction standing within the radius
        // that were not already counted. Bounded AABB.
        AABB box = new AABB(center).m_82400_(radius);
        // Workers, other factions, scout parties and anyone already counted in pass 1 are all
        // excluded from this pass.
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity))) {
            if (!factionId.equals(FactionTargeting.factionOf(r))) continue;
            if (ScoutMissionManager.isScoutParty(r)) continue; // scouts are not garrison
            if (!seen.add(r.m_20148_())) continue;
            soldiers++;
            strength += CombatStrength.of(r, false);
            armorTotal += r.m_21230_();
            armed++;
            if (CombatStrength.hasFirearm(r)) firearms++;
        }

        // Averages over inspected units only. Example: armor 10, 4 and 7 on three loaded recruits
        // plus two unresolved members gives avgArmor 7.0 with soldiers 5. If nothing was
        // inspected, the average is 0.0.
        double avgArmor = armed > 0 ? armorTotal / armed : 0.0;
        return new Report(soldiers, strength, avgArmor, firearms);
    }
}
