package com.example.villagerecruits.firearms;

import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.MusketCompatFlag;
import com.example.villagerecruits.faction.VillageFaction;

/**
 * Iron ingots a village holds back for firearms, so that armour may not spend below it.
 *
 * <p>The reserve is the configured number of guns times the iron in the cheapest gun the faction can
 * make; it is 0 when the config is off or the faction can make no gun.</p>
 */
public final class FirearmIronReserve {

    private FirearmIronReserve() {
    }

    /** Iron ingots: the only key a reserve is kept for. */
    public static final String IRON = "iron_ingot";

    /** Iron in one musket, used when the musket mod is present and no firearm tech is active. */
    private static final int MUSKET_IRON_COST = 5;

    /** Iron reserved for {@code key}; 0 == off. The config is read on every call. */
    public static int amount(VillageFaction faction, String key) {
        if (faction == null || !IRON.equals(key)) {
            return 0;
        }
        int guns;
        try {
            guns = VRConfig.COMMON.FIREARM_IRON_RESERVE_GUNS.get();
        } catch (Throwable ignored) {
            return 0;
        }
        // Zero or negative guns turns the reserve off.
        if (guns <= 0) {
            return 0;
        }
        int unit = cheapestGunIron(faction);
        // Example: 3 guns at 5 iron each reserves 15.
        return unit <= 0 ? 0 : unit * guns;
    }

    /**
     * Iron in the cheapest gun this faction can make: the firearm catalogue when a firearm tech is active,
     * otherwise a musket when the musket mod is present and the faction may have one, otherwise 0.
     */
    private static int cheapestGunIron(VillageFaction faction) {
        if (FirearmArsenal.anyFirearmTechActive(faction)) {
            try {
                // Ladder cost is the FIREARM_COST_IRON config value times SIDEARM's iron; for
                // example, 2 x 3 = 6 against a cheapest recipe of 4 gives 6 per gun.
                int ladder = VRConfig.COMMON.FIREARM_COST_IRON.get() * FirearmArsenal.Cls.SIDEARM.iron;
                /* Take the larger of the sidearm ladder cost and the cheapest recipe. */
                return Math.max(ladder, FirearmArsenal.cheapestRecipeIron());
            } catch (Throwable ignored) {
                // A failed config or catalogue read gives no reserve at all rather than a partial
                // one.
                return 0;
            }
        }
        // Reached only when no firearm tech is active; the musket cost needs both the mod and a
        // positive musket tier cap.
        if (MusketCompatFlag.MUSKET_MOD_PRESENT && TechRequirements.musketTierCap(faction) > 0) {
            return MUSKET_IRON_COST;
        }
        return 0;
    }

    /** One-line status of the reserve. */
    public static String describe(VillageFaction faction) {
        int held = amount(faction, IRON);
        return held <= 0
                ? "no firearm iron reserve"
                : "firearm iron reserve " + held + " (armour may not spend below it)";
    }
}
