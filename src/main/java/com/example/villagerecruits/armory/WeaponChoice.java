package com.example.villagerecruits.armory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

/**
 * Weapon preference of a loadout: AUTO, a melee family or a ranged family.
 */
public enum WeaponChoice {
    /**
     * Constants are saved by name(), so renaming one makes stored choices load as AUTO.
     */
    AUTO("Auto"),
    SWORD("Sword"),
    AXE("Axe"),
    BOW("Bow"),
    CROSSBOW("Crossbow"),
    /** The musket family; crossbowman-only, like {@link #CROSSBOW}. */
    MUSKET("Musket");

    public final String display;

    WeaponChoice(String display) {
        this.display = display;
    }

    public boolean isMelee() {
        return this == SWORD || this == AXE;
    }

    public boolean isRanged() {
        return this == BOW || this == CROSSBOW || this == MUSKET;
    }

    /**
     * AUTO fits everyone; otherwise the weapon's family must match the
     * recruit's role AND the type must suit the shooter: {@link #BOW} is
     * bowman-only, {@link #CROSSBOW} and {@link #MUSKET} crossbowman-only.
     */
    public boolean isCompatibleWith(AbstractRecruitEntity recruit) {
        // A null recruit accepts any choice.
        if (this == AUTO || recruit == null) return true;
        boolean recruitIsRanged = isRangedType(recruit);
        // The family must match first, so a melee choice on a ranged recruit is rejected, and the
        // reverse too.
        if (recruitIsRanged != isRanged()) return false;
        if (!recruitIsRanged) return true; // melee is melee
        if (recruit instanceof BowmanEntity) return this == BOW;
        if (recruit instanceof CrossBowmanEntity) return this == CROSSBOW || this == MUSKET;
        // A ranged recruit that is neither a bowman nor a crossbowman accepts only AUTO.
        return false;
    }

    /** The ranged family axis: recruits implementing IRangedRecruit. */
    public static boolean isRangedType(AbstractRecruitEntity recruit) {
        return recruit instanceof IRangedRecruit;
    }

    /** Dial options for a role: ranged → the ranged family, else melee. */
    public static WeaponChoice[] optionsFor(boolean rangedType) {
        // Each call returns a new array, so callers may modify it.
        return rangedType
                ? new WeaponChoice[]{AUTO, BOW, CROSSBOW, MUSKET}
                : new WeaponChoice[]{AUTO, SWORD, AXE};
    }

    public static WeaponChoice byName(String s) {
        if (s == null) return AUTO;
        for (WeaponChoice w : values()) if (w.name().equalsIgnoreCase(s.trim())) return w;
        // Unknown names fall back to AUTO.
        return AUTO;
    }
}
