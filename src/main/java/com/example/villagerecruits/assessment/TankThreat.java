package com.example.villagerecruits.assessment;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.tanks.TankStock;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.core.BlockPos;

/**
 * Folding tanks into faction threat.
 *
 * Where tanks are available a tank counts as {@code TANK_STRENGTH} strength,
 * and the feature turns itself off everywhere else.
 *
 *  - {@link FactionAssessment#militaryStrength} gains the tank strength.
 *  - {@link #threatSurcharge} lets enemy armour push a faction's threat up
 *    when it cannot answer armour.
 *  - {@link #canAnswerArmour} tells whether a faction can fight armour.
 */
public final class TankThreat {

    /**
     * Static-only holder; never instantiated.
     */
    private TankThreat() {}

    /** Tanks available AND both flags on AND a positive per-tank strength. */
    public static boolean enabled() {
        // describe() reports the first failing check, in this same order.
        if (!TankBridge.available()) return false;
        if (!VRConfig.COMMON.TANKS_ENABLED.get()) return false;
        if (!VRConfig.COMMON.TANK_THREAT_ENABLED.get()) return false;
        // A non-positive TANK_STRENGTH turns the feature off entirely rather than counting tanks
        // as zero or negative strength.
        return VRConfig.COMMON.TANK_STRENGTH.get() > 0;
    }

    public static double perTank() {
        return VRConfig.COMMON.TANK_STRENGTH.get();
    }

    /** {@code tanks × perTank()}, and {@code 0} for a non-positive count. */
    public static double strengthOf(int tanks) {
        // Example: 3 tanks at 4.0 each give 12.0.
        return tanks <= 0 ? 0.0 : tanks * perTank();
    }

    /** Tanks parked at one center; 0 while the feature is off. */
    public static int parkedAt(BlockPos center) {
        // A null center gives 0.
        if (!enabled() || center == null) return 0;
        return TankStock.at(center);
    }

    /** Tanks parked at all of a faction's centers plus those it has deployed. */
    public static int countFor(VillageFaction faction) {
        if (!enabled() || faction == null) return 0;
        int total = 0;
        // Walks getAllCentersOfFaction, while the manager walks the VillageClaimIntegration
        // centers; the two tank totals match only when those lists match.
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (center != null) total += TankStock.at(center);
        }
        // Deployed tanks are added once per faction, whatever the number of centers.
        return total + TankManager.deployedFor(faction.id);
    }

    /**
     * The observer can meaningfully shoot back at armour once it has
     * {@code ARMOR_PIERCING}, {@code FIREARM_MACHINING} with Warium usable by
     * the AI, {@code PRECISION_FIREARMS} with TaCZ usable by the AI, or
     * {@code BATTLE_TANKS}.
     */
    public static boolean canAnswerArmour(String observerFactionId) {
        // A null or empty id means it cannot answer armour.
        if (observerFactionId == null || observerFactionId.isEmpty()) return false;
        VillageFaction observer = VillageFactionManager.getFaction(observerFactionId);
        return canAnswerArmour(observer);
    }

    /** {@link #canAnswerArmour(String)} for callers that already hold the faction. */
    public static boolean canAnswerArmour(VillageFaction observer) {
        if (observer == null) return false;
        // Any one of these is enough; the two firearm technologies count only while their matching
        // flag says the AI can use them.
        if (TechAccess.isActive(observer, Technology.ARMOR_PIERCING)) return true;
        if (FirearmModFlags.wariumUsableByAi() && TechAccess.isActive(observer, Technology.FIREARM_MACHINING)) return true;
        if (FirearmModFlags.taczUsableByAi() && TechAccess.isActive(observer, Technology.PRECISION_FIREARMS)) return true;
        return TechAccess.isActive(observer, Technology.BATTLE_TANKS);
    }

    /**
     * Threat multiplier for armour an enemy brings against this observer:
     * 1.0 while the feature is off or the observer can answer armour, otherwise
     * the configured helplessness factor (at least 1.0).
     */
    public static double threatMultiplierFor(String observerFactionId) {
        if (!enabled()) return 1.0;
        if (canAnswerArmour(observerFactionId)) return 1.0;
        // Configured values below 1.0 are raised to 1.0, so the surcharge is never negative.
        return Math.max(1.0, VRConfig.COMMON.TANK_THREAT_HELPLESS_MULTIPLIER.get());
    }

    /**
     * The extra threat to add for {@code enemyTankStrength} against the observer:
     * {@code enemyTankStrength × (multiplier − 1)}, so zero where it can answer armour.
     */
    public static double threatSurcharge(String observerFactionId, double enemyTankStrength) {
        // Example: enemy tank strength 20 with multiplier 3 adds 40. Together with the 20 already
        // counted, that is 60, i.e. the armour counted three times.
        if (enemyTankStrength <= 0) return 0.0;
        return enemyTankStrength * (threatMultiplierFor(observerFactionId) - 1.0);
    }

    /** One-line account of a faction's armour. */
    public static String describe(VillageFaction faction) {
        // The order of these reasons mirrors enabled().
        if (!enabled()) {
            if (!TankBridge.available()) return "armour: not counted (Laendli not installed)";
            if (!VRConfig.COMMON.TANKS_ENABLED.get()) return "armour: not counted (tanks disabled)";
            if (!VRConfig.COMMON.TANK_THREAT_ENABLED.get()) return "armour: not counted (threatAssessment off)";
            return "armour: not counted (tankStrength = 0)";
        }
        int tanks = countFor(faction);
        return "armour: " + tanks + " tank(s) = " + String.format("%.1f", strengthOf(tanks))
                + " strength (" + String.format("%.1f", perTank()) + " each); can answer enemy armour: "
                + canAnswerArmour(faction);
    }
}
