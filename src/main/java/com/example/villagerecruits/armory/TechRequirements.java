package com.example.villagerecruits.armory;

import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Map: mod item id → owning {@link Technology}, plus the unlock checks built on it.
 */
public final class TechRequirements {

    private TechRequirements() {
    }

    /** The owning tech for {@code item}, or null if ungated. */
    public static Technology requiredFor(Item item) {
        if (item == null) return null;
        // This is checked before the registry id, so a TaCZ gun is gated whatever namespace it is
        // registered under.
        if (isTaczGun(item)) return Technology.PRECISION_FIREARMS;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return requiredFor(key == null ? null : key.toString());
    }

    /**
     * The tech a mob must hold to WIELD {@code item}: {@link #requiredFor} plus
     * per-namespace defaults for whole mod families ({@code tacz},
     * {@code crusty_chunks}).
     */
    public static Technology requiredForHeldWeapon(Item item) {
        // Item-specific rules win. The namespace fallbacks apply only when requiredFor finds
        // nothing.
        Technology direct = requiredFor(item);
        if (direct != null) return direct;
        if (item == null) return null;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key == null) return null;
        String ns = key.m_135827_();
        if ("tacz".equals(ns)) return Technology.PRECISION_FIREARMS;
        // Unlike requiredFor(String), this gates every crusty_chunks item held as a weapon, not
        // just the listed gun paths.
        if ("crusty_chunks".equals(ns)) return Technology.FIREARM_MACHINING;
        return null;
    }

    /** Is {@code item} unlocked as a held weapon for {@code faction}? */
    public static boolean isWeaponUnlocked(VillageFaction faction, Item item) {
        Technology needed = requiredForHeldWeapon(item);
        if (needed == null) return true;
        // Musket-lineage items are gated by their rank against the faction's musket tier cap.
        if (needed == Technology.MUSKETS) {
            int rank = musketRankOf(item);
            // Lineage items return here and never reach the BASIC_FIREARMS fallback below, so
            // their access comes only from musketTierCap. Example: BASIC_FIREARMS alone gives cap
            // 1, which allows the musket but not the bayonet (rank 2).
            if (rank > 0) return rank <= musketTierCap(faction);
        }
        if (TechAccess.isActive(faction, needed)) return true;
        // Other musket items are also unlocked by BASIC_FIREARMS.
        return needed == Technology.MUSKETS && TechAccess.isActive(faction, Technology.BASIC_FIREARMS);
    }

    /**
     * Lineage order of the musket items (1 → 3); 0 for anything off the
     * lineage. The bayonet and the blunderbuss share rank 2.
     */
    public static int musketRankOf(Item item) {
        if (item == null) return 0;
        if (item == MusketGuns.musket()) return 1;
        if (item == MusketGuns.bayonet() || item == MusketGuns.blunderbuss()) return 2;
        if (item == MusketGuns.scoped()) return 3;
        return 0;
    }

    /**
     * How far up the musket lineage a village may go: 0 = nothing, 1 = musket,
     * 2 = plus bayonet/blunderbuss, 3 = the full lineage (scoped).
     * Musketry level 2+ gives 3, level 1 gives 2; without Musketry, an active
     * BASIC_FIREARMS gives 1.
     */
    public static int musketTierCap(VillageFaction faction) {
        int musketry = TechAccess.effectiveLevel(faction, Technology.MUSKETS);
        if (musketry >= 2) return 3;
        if (musketry >= 1) return 2;
        return TechAccess.isActive(faction, Technology.BASIC_FIREARMS) ? 1 : 0;
    }

    /** Marks a failed lookup of the TaCZ gun interface. */
    private static final Class<?> NOT_LOADED = TechRequirements.class;
    /**
     * Null means the interface has not been looked up yet. NOT_LOADED, which can never be the
     * interface, means the lookup failed. volatile lets other threads see the cached result, and a
     * race only repeats the same lookup.
     */
    private static volatile Class<?> taczGunInterface;

    /** Warium gun item paths that need FIREARM_MACHINING. */
    private static boolean isWariumGunPath(String path) {
        if (path == null) return false;
        return path.equals("revolver_animated")
                || path.equals("automatic_rifle") || path.equals("battle_rifle");
    }

    /** True if TaCZ is present and {@code item} implements its gun interface (looked up reflectively, once). */
    public static boolean isTaczGun(Item item) {
        if (item == null || !FirearmModFlags.TACZ_PRESENT) return false;
        Class<?> iface = taczGunInterface;
        if (iface == null) {
            try {
                iface = Class.forName("com.tacz.guns.api.item.IGun");
            } catch (Throwable ignored) {
                iface = NOT_LOADED;
            }
            taczGunInterface = iface;
        }
        return iface != NOT_LOADED && iface.isInstance(item);
    }

    /** The owning tech for {@code itemId}, or null if ungated. Null/blank-safe. */
    public static Technology requiredFor(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        // Matching is trimmed and case-insensitive: " TaCZ:Rifle " resolves as tacz:rifle.
        String id = itemId.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        // An id without a namespace counts as minecraft. A leading colon, as in ":saddle", gives
        // namespace minecraft and path saddle.
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = colon >= 0 ? id.substring(colon + 1) : id;

        // Third-party mod families are checked by namespace first.
        if ("musketmod".equals(namespace)) return Technology.MUSKETS;
        // Only the listed Warium paths are gated by id here. Other crusty_chunks ids stay ungated.
        if ("crusty_chunks".equals(namespace) && isWariumGunPath(path)) return Technology.FIREARM_MACHINING;
        if ("tacz".equals(namespace)) return Technology.PRECISION_FIREARMS;
        // These path checks ignore the namespace, so any mod's golden_apple or *_horse_armor is
        // gated too.
        if (path.equals("golden_apple") || path.equals("enchanted_golden_apple") || path.equals("golden_carrot")) {
            return Technology.GOLDEN_FOODS;
        }
        if (path.equals("saddle") || path.endsWith("_horse_armor")) return Technology.HORSES;

        return null;
    }

    /**
     * This has no musket rank or BASIC_FIREARMS fallback, so a musketmod id needs MUSKETS itself.
     */
    public static boolean isUnlocked(VillageFaction faction, String itemId) {
        Technology needed = requiredFor(itemId);
        return needed == null || TechAccess.isActive(faction, needed);
    }

    /** The tech blocking {@code itemId} for {@code faction}, or null if it is unlocked/ungated. */
    public static Technology blockingTech(VillageFaction faction, String itemId) {
        Technology needed = requiredFor(itemId);
        if (needed == null) return null;
        return TechAccess.isActive(faction, needed) ? null : needed;
    }
}
