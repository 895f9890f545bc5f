package com.example.villagerecruits.armory;

import com.example.villagerecruits.firearms.FirearmArsenal;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The armory's item handle.
 *
 * Plain weapons and armour are one item id. TACZ firearms share one item id and keep
 * the gun model in the stack's NBT, so a firearm pin is {@code item#gunId}, and the
 * part after the separator is what the player sees.
 */
public final class ArmoryIds {

    /**
     * Only the first '#' splits a pin. Anything after it, including further '#', belongs to the
     * model half.
     */
    private static final char SEP = '#';

    private ArmoryIds() {}

    /** The item half of a pin id, for config and registry lookups. */
    public static String baseId(String pinId) {
        // Trimmed, so "example:gun #x" gives "example:gun".
        if (pinId == null) return "";
        int at = pinId.indexOf(SEP);
        return (at < 0 ? pinId : pinId.substring(0, at)).trim();
    }

    /** The firearm-model half, or null for everything that is not a firearm pin. */
    public static String variant(String pinId) {
        if (pinId == null) return null;
        int at = pinId.indexOf(SEP);
        // A trailing separator ("example:gun#") counts as no model, as does whitespace after it.
        if (at < 0 || at + 1 >= pinId.length()) return null;
        String v = pinId.substring(at + 1).trim();
        return v.isEmpty() ? null : v;
    }

    public static Item item(String pinId) {
        // A null from the parse ends the lookup with null, as build checks.
        ResourceLocation rl = ResourceLocation.m_135820_(baseId(pinId));
        return rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
    }

    /**
     * The pin id a stack decodes to, or {@code ""} for an empty/unknown stack.
     * Firearms append their model; everything else is the bare item id.
     */
    public static String idOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        ResourceLocation base = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (base == null) return "";
        ResourceLocation gun = FirearmArsenal.taczGunIdOf(stack);
        // A stack with no gun model decodes to the bare item id, which is the same form baseId
        // produces.
        return gun == null ? base.toString() : base + String.valueOf(SEP) + gun;
    }

    /**
     * A loadable stack for a pin id. A bare TACZ gun item without a model yields
     * {@code EMPTY}.
     */
    public static ItemStack build(String pinId) {
        Item item = item(pinId);
        if (item == null) return ItemStack.f_41583_;
        String variant = variant(pinId);
        // A model half on an item that is not a bare TACZ gun is ignored, and the plain item is
        // built.
        if (variant != null) {
            ResourceLocation gun = ResourceLocation.m_135820_(variant);
            if (gun == null) return ItemStack.f_41583_;
            if (FirearmArsenal.isBareTaczGunItem(item)) return FirearmArsenal.buildTaczGun(gun);
        }
        // A gun item without a model pin is not built.
        if (FirearmArsenal.isBareTaczGunItem(item)) return ItemStack.f_41583_;
        return new ItemStack(item);
    }

    /** True when {@code current} is the thing {@code pinned} names, gun model included. */
    public static boolean sameAs(ItemStack current, ItemStack pinned) {
        if (current == null || current.m_41619_() || pinned == null || pinned.m_41619_()) return false;
        // The item must match first. Two stacks with the same gun model on different items are not
        // the same.
        if (current.m_41720_() != pinned.m_41720_()) return false;
        ResourceLocation currentGun = FirearmArsenal.taczGunIdOf(current);
        ResourceLocation pinnedGun = FirearmArsenal.taczGunIdOf(pinned);
        // Both plain: the item compare above already settled it.
        if (currentGun == null && pinnedGun == null) return true;
        // Otherwise both must name the same gun model.
        return currentGun != null && currentGun.equals(pinnedGun);
    }

    /** A human label for the settings screen: the model name for firearms, the item name otherwise. */
    public static String label(String pinId) {
        // "minecraft:iron_sword" gives "iron sword". "example:gun#example:long_gun" gives "long
        // gun".
        String variant = variant(pinId);
        String source = variant != null ? variant : baseId(pinId);
        int colon = source.indexOf(':');
        return (colon < 0 ? source : source.substring(colon + 1)).replace('_', ' ');
    }
}
