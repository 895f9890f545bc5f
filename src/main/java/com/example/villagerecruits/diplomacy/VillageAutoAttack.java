package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.WarReaction;
import com.example.villagerecruits.intel.IntelAccess;
import com.example.villagerecruits.network.VRQueries;
import com.example.villagerecruits.world.OfflineActionThrottle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * AI villages attack their enemies on their own, every 30 seconds. For each AI faction at war, the
 * closest pair of its village and an enemy village within {@code ATTACK_RADIUS} is considered; the
 * attack goes ahead when the village can spare a party above its garrison, believes itself stronger
 * there than the enemy (by its intel), the target is not contested by a third faction, and the
 * faction's attack cooldown ({@code BATTLE_COOLDOWN_TICKS}, shortened while emboldened) has run out.
 * A field battle may come first ({@link BattleManager#gateSiege}); otherwise the assault is launched.
 */
public final class VillageAutoAttack {

    private VillageAutoAttack() {}

    /** Last automatic attack per faction, in game ticks. */
    private static final Map<String, Long> LAST_ATTACK = new HashMap<>();

    public static void tick(ServerLevel level) {
        if (level == null) return;
        long now = level.m_46467_();
        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        long radiusSq = (long) radius * radius;
        int minParty = VRConfig.COMMON.ATTACK_MIN_GARRISON.get() + VRConfig.COMMON.ATTACK_MIN_ATTACKERS.get();

        for (VillageFaction attacker : VillageFactionManager.getAllFactions()) {
            if (attacker.id == null || !VillageFactionManager.isAiVillageFaction(attacker.id)) continue;
            FactionAssessment mine = FactionAssessmentManager.get(attacker.id);
            if (mine == null || mine.enemies.isEmpty()) continue;
            if (!cooledDown(attacker, now)) continue;

            // Closest (own village, enemy village) pair in range.
            BlockPos from = null, target = null;
            String targetId = null;
            long best = Long.MAX_VALUE;
            for (String enemyId : mine.enemies) {
                FactionAssessment theirs = FactionAssessmentManager.get(enemyId);
                if (theirs == null) continue;
                for (BlockPos a : mine.centers) {
                    for (BlockPos d : theirs.centers) {
                        long dx = a.m_123341_() - d.m_123341_(), dz = a.m_123343_() - d.m_123343_();
                        long dist = dx * dx + dz * dz;
                        if (dist <= radiusSq && dist < best) {
                            best = dist;
                            from = a;
                            target = d;
                            targetId = enemyId;
                        }
                    }
                }
            }
            if (target == null) continue;
            VillageFaction defender = VillageFactionManager.getFaction(targetId);
            if (defender == null) continue;

            if (VRQueries.countRecruitsAtCenter(level, attacker.id, from) < minParty) continue;
            if (AttackLockManager.isContestedByOther(level, target, attacker.id, now)) continue;
            if (!IntelAccess.mayAttack(level, attacker, targetId, target)) continue; // scouts go first
            double ours = mine.localStrengthNear(from, radius);
            double believed = IntelAccess.believedStrength(attacker.id, target, FactionAssessmentManager.get(targetId), radius);
            if (ours <= believed) continue;
            if (!OfflineActionThrottle.mayStart(level, OfflineActionThrottle.Kind.WORLD, from, target)) continue;

            LAST_ATTACK.put(attacker.id, now);
            if (!BattleManager.gateSiege(level, attacker, from, defender, target)) continue; // a battle first
            OfflineActionThrottle.noteStarted(level, OfflineActionThrottle.Kind.WORLD, from, target);
            AssaultManager.launch(level, attacker, from, defender, target, false);
        }
    }

    private static boolean cooledDown(VillageFaction f, long now) {
        Long last = LAST_ATTACK.get(f.id);
        if (last == null || now < last) return true;
        long cooldown = (long) (VRConfig.COMMON.BATTLE_COOLDOWN_TICKS.get() * WarReaction.attackCooldownScale(f, now));
        return now - last >= cooldown;
    }
}
