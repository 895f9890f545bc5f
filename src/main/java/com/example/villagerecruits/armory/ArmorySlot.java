package com.example.villagerecruits.armory;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * One equipment slot in the armory screen. Armour and offhand slots apply to every
 * recruit; the melee slot applies to close-combat troops and the ranged slot to
 * ranged troops.
 */
public enum ArmorySlot {
    MELEE("Melee weapon", "Swords, axes. Used by every troop that fights up close."),
    RANGED("Ranged weapon", "Bows, crossbows, guns. Only archers and crossbowmen use these."),
    OFFHAND("Offhand", "Shields and banners."),
    HEAD("Helmet", "Head armour."),
    CHEST("Chestplate", "Body armour."),
    LEGS("Leggings", "Leg armour."),
    FEET("Boots", "Foot armour.");

    public final String label;
    public final String hint;

    ArmorySlot(String label, String hint) {
        this.label = label;
        this.hint = hint;
    }

    /**
     * Only these two share the main hand; see vanillaSlot.
     */
    public boolean isWeapon() {
        return this == MELEE || this == RANGED;
    }

    /** Whether a troop of this kind can wear/hold anything in this slot. */
    public boolean appliesTo(AbstractRecruitEntity recruit) {
        // Armour and offhand apply to everyone. MELEE applies only to non-ranged troops and RANGED
        // only to ranged ones.
        if (recruit == null) return false;
        if (!isWeapon()) return true;
        boolean ranged = WeaponChoice.isRangedType(recruit);
        return (this == RANGED) == ranged;
    }

    /** The vanilla slot a dressing writes to. */
    public EquipmentSlot vanillaSlot() {
        return switch (this) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            case OFFHAND -> EquipmentSlot.OFFHAND;
            // Melee and ranged weapons share the main hand.
            case MELEE, RANGED -> EquipmentSlot.MAINHAND;
        };
    }

    /**
     * Case-insensitive and trimmed: " melee " gives MELEE. Unknown names give null.
     */
    public static ArmorySlot byName(String s) {
        if (s == null) return null;
        for (ArmorySlot slot : values()) {
            if (slot.name().equalsIgnoreCase(s.trim())) return slot;
        }
        return null;
    }
}
