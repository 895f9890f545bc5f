package com.example.villagerecruits.events;

import net.minecraftforge.fml.ModList;

/**
 * Load flags for the optional mods that bring the extra recruit classes: Small Ships for the
 * captain, Siege Weapons for the siege engineer. Read once, when the class is first used.
 */
public final class ExtraClassesCompat {

    /** Small Ships is loaded, so the captain class can be hired. */
    public static final boolean CAPTAIN_MOD_PRESENT = ModList.get().isLoaded("smallships");
    /** Siege Weapons is loaded, so the siege engineer class can be hired. */
    public static final boolean SIEGE_MOD_PRESENT = ModList.get().isLoaded("siegeweapons");

    private ExtraClassesCompat() {}
}
