package com.example.villagerecruits.events;

import net.minecraftforge.fml.ModList;

/**
 * Load flags for the supported firearm mods and their Recruits bridge mods. The static initializer
 * logs which of them were found.
 */
public final class FirearmModFlags {

    /**
     * Read once when the class first loads; later calls never re-check the mod list.
     */
    public static final boolean WARIUM_PRESENT   = ModList.get().isLoaded("crusty_chunks");
    public static final boolean WARIUM_RECRUITS_PRESENT  = ModList.get().isLoaded("recruitswr");
    public static final boolean TACZ_PRESENT       = ModList.get().isLoaded("tacz");
    public static final boolean TACZ_RECRUITS_PRESENT  = ModList.get().isLoaded("recruitstacz");

    /** Warium's item namespace. */
    public static final String WARIUM_NAMESPACE = "crusty_chunks";
    /** TACZ's item namespace. */
    public static final String TACZ_NAMESPACE = "tacz";

    static {
        // Printed to standard output once, at first use of this class.
        System.out.println("[VillageRecruits Addon] Warium: base=" + WARIUM_PRESENT
                + " bridge=" + WARIUM_RECRUITS_PRESENT
                + " | TACZ: base=" + TACZ_PRESENT + " bridge=" + TACZ_RECRUITS_PRESENT);
    }

    private FirearmModFlags() {}

    /** True when Warium guns can actually work for AI recruits (base + bridge mod). */
    public static boolean wariumUsableByAi() {
        return WARIUM_PRESENT && WARIUM_RECRUITS_PRESENT;
    }

    /** True when TACZ guns can actually work for AI recruits (base + bridge mod). */
    public static boolean taczUsableByAi() {
        return TACZ_PRESENT && TACZ_RECRUITS_PRESENT;
    }

    /** True for item namespaces owned by a supported firearm mod (Warium, TACZ, MusketMod). */
    public static boolean isFirearmNamespace(String namespace) {
        if (namespace == null) {
            return false;
        }
        // MusketMod has no namespace constant; its id is matched literally here.
        return WARIUM_NAMESPACE.equals(namespace)
                || TACZ_NAMESPACE.equals(namespace)
                || "musketmod".equals(namespace);
    }

    /** True when any supported firearm mod is loaded. */
    public static boolean anyFirearmMod() {
        // MusketMod is checked on every call, not cached. Bridge mods are not needed for this
        // check.
        return WARIUM_PRESENT || TACZ_PRESENT
                || ModList.get().isLoaded("musketmod");
    }
}
