package com.example.villagerecruits.armory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.IRangedRecruit;

/**
 * The kind axis of a recruit: crossbowmen, other ranged recruits, or melee
 * (everything that is not ranged).
 */
public enum TroopKind {
    MELEE("Melee", "Swordsmen, shieldmen, horsemen — anything that fights up close."),
    RANGED("Ranged", "Bowmen, nomads, scouts — the bow family."),
    CROSSBOW("Crossbowman", "Crossbowmen, and the only class that may carry muskets or guns.");

    public final String display;
    public final String hint;

    TroopKind(String display, String hint) {
        this.display = display;
        this.hint = hint;
    }

    public static TroopKind of(AbstractRecruitEntity recruit) {
        // A null recruit counts as MELEE.
        if (recruit == null) return MELEE;
        // This is checked before IRangedRecruit, so a crossbowman resolves to CROSSBOW even if it
        // also counts as ranged.
        if (recruit instanceof CrossBowmanEntity) return CROSSBOW;
        if (recruit instanceof IRangedRecruit) return RANGED;
        return MELEE;
    }

    public boolean isRanged() {
        return this != MELEE;
    }

    /** The slot this kind uses as its main weapon: ranged → RANGED slot, else MELEE. */
    public ArmorySlot mainSlot() {
        return isRanged() ? ArmorySlot.RANGED : ArmorySlot.MELEE;
    }

    /** The secondary slot paired with the main (null when the kind has none): ranged → a melee sidearm. */
    public ArmorySlot sidearmSlot() {
        // Melee kinds return null, so callers must check before using the result as a slot.
        return isRanged() ? ArmorySlot.MELEE : null;
    }

    /**
     * Returns null for null or unknown names.
     */
    public static TroopKind byName(String s) {
        if (s == null) return null;
        for (TroopKind k : values()) if (k.name().equalsIgnoreCase(s.trim())) return k;
        return null;
    }
}
