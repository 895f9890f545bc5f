package com.example.villagerecruits.events;

import net.minecraftforge.fml.ModList;

/**
 * Load flag for MusketMod, the musket firearm mod. Read once, when the class is first used;
 * the musket features (rifling, mastery, upkeep, musket tech) stay off without it.
 */
public final class MusketCompatFlag {

    /** True when MusketMod ({@code musketmod}) is loaded. */
    public static final boolean MUSKET_MOD_PRESENT = ModList.get().isLoaded("musketmod");

    private MusketCompatFlag() {}
}
