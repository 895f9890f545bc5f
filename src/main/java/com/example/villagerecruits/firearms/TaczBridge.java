package com.example.villagerecruits.firearms;

import net.minecraft.world.item.Item;

/**
 * The one question the firearm code asks TACZ directly: is an item a TACZ gun. TACZ's
 * {@code IGun} interface is looked up by reflection so the mod loads without TACZ; with TACZ
 * absent no item is a gun.
 */
final class TaczBridge {

    private TaczBridge() {}

    private static boolean probed;
    private static Class<?> iGun;

    private static synchronized Class<?> gunInterface() {
        if (!probed) {
            probed = true;
            try {
                iGun = Class.forName("com.tacz.guns.api.item.IGun");
            } catch (Throwable ignored) {
                iGun = null;
            }
        }
        return iGun;
    }

    /** True when {@code item} implements TACZ's {@code IGun}. */
    static boolean isGun(Item item) {
        Class<?> c = gunInterface();
        return c != null && item != null && c.isInstance(item);
    }
}
