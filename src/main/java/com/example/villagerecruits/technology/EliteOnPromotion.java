/*
 * Decides once, when a recruit is promoted, whether it becomes elite at once. The chance is the
 * configured per-level chance times the faction's effective NAVY_SEALS level, and a success is
 * appended to the caller's log when one is given.
 */
package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;

/**
 * Special Forces: a promoted recruit may be made elite straight away.
 */
public final class EliteOnPromotion {
    private EliteOnPromotion() {}

    private static final Random RANDOM = new Random();

    public static void roll(ServerLevel level, VillageFaction faction, AbstractRecruitEntity promoted,
                            StringBuilder log) {
        if (level == null || faction == null || promoted == null) return;

        // Chance scales with the effective tech level.
        int techLevel = TechAccess.effectiveLevel(faction, Technology.NAVY_SEALS);
        if (techLevel <= 0) return;
        if (EliteRecruitManager.isElite(promoted)) return;

        double perLevel = VRConfig.COMMON.TECH_SPECIAL_FORCES_CHANCE.get();
        // For example, 0.05 per level at tech level 3 gives 0.15. Any product of 1.0 or more
        // always succeeds.
        double chance = perLevel * techLevel;
        if (chance <= 0.0) return;
        // nextDouble lies in [0, 1), so the roll succeeds only when the draw is below chance.
        if (RANDOM.nextDouble() >= chance) return;

        EliteRecruitManager.makeElite(level, promoted);

        if (log != null) {
            // The chance is shown as a percentage, so 0.15 prints as "15.00%".
            log.append("  + SPECIAL FORCES: promoted straight to ELITE (chance ")
               .append(String.format(Locale.ROOT, "%.2f%%", chance * 100.0)).append(")\n");
        }
    }
}
