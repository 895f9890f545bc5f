/*
 * Holds one item id for each armour slot, with every value normalised to a trimmed string and null
 * turned into "". `get` and `set` map only the four armour slots and ignore every other slot.
 * `save` writes only the non-empty slots under one-letter keys, and `load` passes what it reads
 * back through the constructor.
 */
package com.example.villagerecruits.armory;

import net.minecraft.nbt.CompoundTag;

/**
 * A faction's armour assignment: four independent slot pins, head/chest/legs/feet.
 *
 * Empty string = no pin for that slot.
 */
public final class ArmorKit {

    public static final ArmorySlot[] SLOTS = {ArmorySlot.HEAD, ArmorySlot.CHEST, ArmorySlot.LEGS, ArmorySlot.FEET};

    public String head = "", chest = "", legs = "", feet = "";

    public ArmorKit() {}

    public ArmorKit(String head, String chest, String legs, String feet) {
        this.head = norm(head);
        this.chest = norm(chest);
        this.legs = norm(legs);
        this.feet = norm(feet);
    }

    /**
     * For example, " x " becomes "x", and a blank "   " becomes "", which then counts as no pin in
     * `isEmpty` and `save`.
     */
    private static String norm(String s) {
        return s == null ? "" : s.trim();
    }

    /** The raw pinned id for one slot, or "" when unset. */
    public String get(ArmorySlot slot) {
        if (slot == null) return "";
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            // Any slot other than the four armour slots reads as unpinned.
            default -> "";
        };
    }

    public void set(ArmorySlot slot, String itemId) {
        if (slot == null) return;
        String v = norm(itemId);
        switch (slot) {
            case HEAD -> head = v;
            case CHEST -> chest = v;
            case LEGS -> legs = v;
            case FEET -> feet = v;
            // Slots other than the four armour slots are silently ignored.
            default -> { }
        }
    }

    /** Is this one of the four armour slots? */
    public static boolean isArmorSlot(ArmorySlot slot) {
        return slot == ArmorySlot.HEAD || slot == ArmorySlot.CHEST || slot == ArmorySlot.LEGS || slot == ArmorySlot.FEET;
    }

    public boolean isEmpty() {
        return head.isEmpty() && chest.isEmpty() && legs.isEmpty() && feet.isEmpty();
    }

    public ArmorKit copy() {
        // The copy goes through the constructor, so its values are normalised again.
        return new ArmorKit(head, chest, legs, feet);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Unpinned slots are left out, so an empty kit saves as an empty tag.
        if (!head.isEmpty()) tag.m_128359_("H", head);
        if (!chest.isEmpty()) tag.m_128359_("C", chest);
        if (!legs.isEmpty()) tag.m_128359_("L", legs);
        if (!feet.isEmpty()) tag.m_128359_("F", feet);
        return tag;
    }

    public static ArmorKit load(CompoundTag tag) {
        // A null tag yields a kit with all four slots unpinned.
        if (tag == null) return new ArmorKit();
        return new ArmorKit(tag.m_128461_("H"), tag.m_128461_("C"), tag.m_128461_("L"), tag.m_128461_("F"));
    }
}
