package com.example.villagerecruits.firearms.musket;

import java.lang.reflect.Field;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * MusketMod's gun items. They are read from MusketMod's own item holder by reflection, falling
 * back to the item registry under the {@code musketmod} namespace; with the mod absent every
 * lookup is {@code null} and no item is a gun.
 */
public final class MusketGuns {

    private MusketGuns() {}

    private static final String NAMESPACE = "musketmod";
    private static final String ITEMS_CLASS = "ewewukek.musketmod.Items";

    private static boolean resolved;
    private static Item musket;
    private static Item bayonet;
    private static Item scoped;
    private static Item blunderbuss;

    private static synchronized void resolve() {
        if (resolved) return;
        // Only settle once the registry holds the items (they register after this class may load).
        Item m = find("MUSKET", "musket");
        Item b = find("MUSKET_WITH_BAYONET", "musket_with_bayonet");
        Item s = find("MUSKET_WITH_SCOPE", "musket_with_scope");
        Item bl = find("BLUNDERBUSS", "blunderbuss");
        musket = m;
        bayonet = b;
        scoped = s;
        blunderbuss = bl;
        resolved = m != null || b != null || s != null || bl != null
                || !net.minecraftforge.fml.ModList.get().isLoaded(NAMESPACE);
    }

    /** The item in MusketMod's holder field {@code field}, else the registry entry {@code musketmod:path}. */
    private static Item find(String field, String path) {
        try {
            Class<?> holder = Class.forName(ITEMS_CLASS);
            Field f = holder.getField(field);
            Object v = f.get(null);
            if (v instanceof Item item) return item;
            if (v instanceof java.util.function.Supplier<?> sup && sup.get() instanceof Item item) return item;
        } catch (Throwable ignored) {
            // Not this version's holder layout: try the registry.
        }
        try {
            ResourceLocation id = new ResourceLocation(NAMESPACE, path);
            if (!ForgeRegistries.ITEMS.containsKey(id)) return null;
            return ForgeRegistries.ITEMS.getValue(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** The plain musket, or null without MusketMod. */
    public static Item musket() { resolve(); return musket; }

    /** The musket with bayonet, or null without MusketMod. */
    public static Item bayonet() { resolve(); return bayonet; }

    /** The scoped musket, or null without MusketMod. */
    public static Item scoped() { resolve(); return scoped; }

    /** The blunderbuss, or null without MusketMod. */
    public static Item blunderbuss() { resolve(); return blunderbuss; }

    /** True for any of MusketMod's long guns. */
    public static boolean isGun(Item item) {
        if (item == null) return false;
        resolve();
        return item == musket || item == bayonet || item == scoped || item == blunderbuss;
    }

    /** True for the guns that can be rifled: the musket, the bayoneted musket and the scoped musket. */
    public static boolean isRifleable(Item item) {
        if (item == null) return false;
        resolve();
        return item == musket || item == bayonet || item == scoped;
    }

    /** True for the bayoneted musket. */
    public static boolean hasBayonet(Item item) {
        if (item == null) return false;
        resolve();
        return item == bayonet;
    }
}
