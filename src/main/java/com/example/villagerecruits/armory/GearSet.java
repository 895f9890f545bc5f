/*
 * Holds one loadout as lists of pin id strings plus armour kits, maps armory slots onto those
 * lists, and writes itself to and from NBT. Weapon slots resolve to main, sidearm or offhand
 * depending on the troop kind, while armour slots read across every kit. Null and blank ids, empty
 * lists and empty kits are left out of the saved tag, and loading also drops duplicate ids.
 */
package com.example.villagerecruits.armory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One dressing rule's full loadout. Plain data: pinned item ids and armour kits.
 */
public final class GearSet {

    /**
     * main holds the melee weapon for melee kinds and the ranged weapon for ranged kinds; sidearm
     * holds only a ranged kind's melee weapon.
     */
    public final List<String> main = new ArrayList<>();
    public final List<String> offhand = new ArrayList<>();
    public final List<String> sidearm = new ArrayList<>();
    public final List<ArmorKit> armor = new ArrayList<>();

    public boolean isEmpty() {
        return main.isEmpty() && offhand.isEmpty() && sidearm.isEmpty() && armor.isEmpty();
    }

    public List<String> pins(ArmorySlot slot) {
        if (slot == null) return List.of();
        // Each kit contributes its id for this slot only when that id is not empty, so the result
        // can be shorter than armor.
        if (ArmorKit.isArmorSlot(slot)) {
            List<String> out = new ArrayList<>(armor.size());
            for (ArmorKit kit : armor) {
                String id = kit.get(slot);
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        }
        return switch (slot) {
            // Both weapon slots return a copy of main, and sidearm is not read here; callers may
            // change the returned list without affecting this set.
            case MELEE, RANGED -> new ArrayList<>(main);
            case OFFHAND -> new ArrayList<>(offhand);
            default -> List.of();
        };
    }

    /**
     * The list a weapon pin is written into for one troop kind. Ranged kinds keep
     * their ranged weapon in {@code main} and their melee weapon in {@code sidearm};
     * null where the slot has no list for that kind.
     */
    public List<String> listFor(ArmorySlot slot, TroopKind kind) {
        if (slot == null || kind == null) return null;
        // Returns the live list, so adding to it edits this set; RANGED for a melee kind and any
        // armour slot give null.
        return switch (slot) {
            case MELEE -> kind.isRanged() ? sidearm : main;
            case RANGED -> kind.isRanged() ? main : null;
            case OFFHAND -> offhand;
            default -> null;
        };
    }

    public ArmorKit kit(int index) {
        // A negative index gets a detached kit that is never stored. Otherwise empty kits are
        // padded on until the index exists, so kit(2) on an empty set adds three.
        if (index < 0) return new ArmorKit();
        while (armor.size() <= index) armor.add(new ArmorKit());
        return armor.get(index);
    }

    /**
     * Removes empty kits, including any padding left by kit().
     */
    public void pruneKits() {
        armor.removeIf(ArmorKit::isEmpty);
    }

    public GearSet copy() {
        GearSet out = new GearSet();
        out.main.addAll(main);
        out.offhand.addAll(offhand);
        out.sidearm.addAll(sidearm);
        // Kits are copied so that editing the copy's armour leaves this set's kits untouched.
        for (ArmorKit kit : armor) out.armor.add(kit.copy());
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        putIds(tag, "Main", main);
        putIds(tag, "Off", offhand);
        putIds(tag, "Side", sidearm);
        ListTag kits = new ListTag();
        // Empty kits are skipped, and the Armor key is written only when at least one kit remains.
        for (ArmorKit kit : armor) if (!kit.isEmpty()) kits.add(kit.save());
        if (!kits.isEmpty()) tag.m_128365_("Armor", kits);
        return tag;
    }

    public static GearSet load(CompoundTag tag) {
        GearSet out = new GearSet();
        if (tag == null) return out;
        readIds(tag, "Main", out.main);
        readIds(tag, "Off", out.offhand);
        readIds(tag, "Side", out.sidearm);
        // A missing key reads as an empty list, so an empty tag loads as an empty set.
        ListTag kits = tag.m_128437_("Armor", 10);
        for (int i = 0; i < kits.size(); i++) {
            ArmorKit kit = ArmorKit.load(kits.m_128728_(i));
            if (!kit.isEmpty()) out.armor.add(kit);
        }
        return out;
    }

    private static void putIds(CompoundTag tag, String key, List<String> ids) {
        // If every id is null or blank, the key is omitted as well.
        if (ids.isEmpty()) return;
        ListTag list = new ListTag();
        for (String id : ids) if (id != null && !id.isBlank()) list.add(StringTag.m_129297_(id));
        if (!list.isEmpty()) tag.m_128365_(key, list);
    }

    private static void readIds(CompoundTag tag, String key, List<String> into) {
        ListTag list = tag.m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) {
            String id = list.m_128778_(i);
            // Blank and repeated ids are dropped while first-seen order is kept, so a saved list
            // of a, a loads as a.
            if (!id.isBlank() && !into.contains(id)) into.add(id);
        }
    }
}
