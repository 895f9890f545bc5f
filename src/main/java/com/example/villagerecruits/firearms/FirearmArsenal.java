package com.example.villagerecruits.firearms;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.firearms.musket.MusketGuns;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The guns a village can field and buy, and what they cost. Guns come from the optional gun mods:
 * TACZ's gun index (read by reflection, as {@link TaczAttachments} does) and MusketMod's items
 * ({@link MusketGuns}); with no gun mod loaded the arsenal is empty.
 */
public final class FirearmArsenal {

    private FirearmArsenal() {}

    /** Gun classes, with their cost steps on the flat gun table. */
    public enum Cls {
        SIDEARM(1, 0, 0, 20),
        RIFLE(2, 1, 0, 40),
        AUTOMATIC(3, 2, 1, 70),
        HEAVY(4, 2, 2, 100);

        /** Iron steps (times {@code FIREARM_COST_IRON}). */
        public final int iron;
        /** Gold ingots. */
        public final int gold;
        /** Diamonds. */
        public final int diamonds;
        /** Money price when the material economy is off. */
        public final int money;

        Cls(int iron, int gold, int diamonds, int money) {
            this.iron = iron;
            this.gold = gold;
            this.diamonds = diamonds;
            this.money = money;
        }
    }

    /** A gun on offer: its class, a short label, the weapon and its ammunition (may be empty). */
    public record Purchasable(Cls cls, String label, ItemStack weapon, ItemStack ammo) {}

    // ---- TACZ by reflection ------------------------------------------------------------------

    private static boolean taczInit;
    private static boolean taczAvailable;
    private static Method allCommonGunIndex;   // TimelessAPI#getAllCommonGunIndex()
    private static Method getCommonGunIndex;   // TimelessAPI#getCommonGunIndex(ResourceLocation)
    private static Method gunIndexGetType;     // CommonGunIndex#getType()
    private static Method gunBuilderCreate, gunBuilderSetId, gunBuilderBuild; // GunItemBuilder
    private static Method getIGunOrNull;       // IGun#getIGunOrNull(ItemStack)
    private static Method getGunId;            // IGun#getGunId(ItemStack)

    private static synchronized boolean tacz() {
        if (!taczInit) {
            taczInit = true;
            try {
                Class<?> timeless = Class.forName("com.tacz.guns.api.TimelessAPI");
                allCommonGunIndex = timeless.getMethod("getAllCommonGunIndex");
                getCommonGunIndex = timeless.getMethod("getCommonGunIndex", ResourceLocation.class);
                gunIndexGetType = Class.forName("com.tacz.guns.resource.index.CommonGunIndex").getMethod("getType");
                Class<?> builder = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
                gunBuilderCreate = builder.getMethod("create");
                gunBuilderSetId = builder.getMethod("setId", ResourceLocation.class);
                gunBuilderBuild = builder.getMethod("build");
                Class<?> iGun = Class.forName("com.tacz.guns.api.item.IGun");
                getIGunOrNull = iGun.getMethod("getIGunOrNull", ItemStack.class);
                getGunId = iGun.getMethod("getGunId", ItemStack.class);
                taczAvailable = true;
            } catch (Throwable ignored) {
                taczAvailable = false;
            }
        }
        return taczAvailable;
    }

    /** The TACZ gun id a stack carries, or null (not a TACZ gun, or TACZ absent). */
    public static ResourceLocation taczGunIdOf(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !tacz()) return null;
        try {
            Object iGun = getIGunOrNull.invoke(null, stack);
            if (iGun == null) return null;
            Object id = getGunId.invoke(iGun, stack);
            return id instanceof ResourceLocation rl && !"empty".equals(rl.m_135815_()) ? rl : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** True when TACZ's gun index knows this gun id. */
    public static boolean taczKnowsGun(ResourceLocation gunId) {
        if (gunId == null || !tacz()) return false;
        try {
            return getCommonGunIndex.invoke(null, gunId) instanceof Optional<?> o && o.isPresent();
        } catch (Throwable t) {
            return false;
        }
    }

    /** True for TACZ's generic gun item, which only becomes a specific gun through its gun id. */
    public static boolean isBareTaczGunItem(Item item) {
        return TaczBridge.isGun(item);
    }

    /** A TACZ gun stack of this model with attachments fitted, or empty when TACZ cannot build it. */
    public static ItemStack buildTaczGun(ResourceLocation gunId) {
        if (gunId == null || !taczKnowsGun(gunId)) return ItemStack.f_41583_;
        try {
            Object b = gunBuilderCreate.invoke(null);
            b = gunBuilderSetId.invoke(b, gunId);
            Object built = gunBuilderBuild.invoke(b);
            if (!(built instanceof ItemStack stack) || stack.m_41619_()) return ItemStack.f_41583_;
            TaczAttachments.fit(stack, gunId, gunId.hashCode());
            return stack;
        } catch (Throwable t) {
            return ItemStack.f_41583_;
        }
    }

    /** Forgets the cached attachment table (datapacks reloaded). */
    public static void clearAttachmentCache() {
        TaczAttachments.clearCache();
    }

    /** Every gun id in TACZ's index. */
    private static List<ResourceLocation> taczGunIds() {
        List<ResourceLocation> out = new ArrayList<>();
        if (!tacz()) return out;
        try {
            if (allCommonGunIndex.invoke(null) instanceof Set<?> set) {
                for (Object o : set) {
                    if (o instanceof Map.Entry<?, ?> e && e.getKey() instanceof ResourceLocation id) out.add(id);
                }
            }
        } catch (Throwable ignored) {
            // Whatever was read stays.
        }
        out.sort((a, b) -> a.toString().compareTo(b.toString()));
        return out;
    }

    // ---- classes and prices ------------------------------------------------------------------

    /** The class of a gun, or null when the item is no firearm. */
    private static Cls classOf(Item item, ResourceLocation taczGunId) {
        if (taczGunId != null) {
            String type = TaczAttachments.typeOfGun(taczGunId);
            if (type == null) return Cls.RIFLE;
            return switch (type.toLowerCase(Locale.ROOT)) {
                case "pistol" -> Cls.SIDEARM;
                case "smg", "mg" -> Cls.AUTOMATIC;
                case "rpg" -> Cls.HEAVY;
                default -> Cls.RIFLE;
            };
        }
        if (item == null) return null;
        if (MusketGuns.isGun(item)) return Cls.RIFLE;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        if (key != null && FirearmModFlags.isFirearmNamespace(key.m_135827_()) && !TaczBridge.isGun(item)) {
            return Cls.RIFLE;
        }
        return null;
    }

    /**
     * The flat gun-table price {iron, gold, diamonds, money} of a gun, or null when the item is no
     * firearm (or a TACZ gun item without a known model).
     */
    public static int[] priceOf(Item item, ResourceLocation taczGunId) {
        if (taczGunId == null && TaczBridge.isGun(item)) return null;
        Cls cls = classOf(item, taczGunId);
        if (cls == null) return null;
        return new int[]{VRConfig.COMMON.FIREARM_COST_IRON.get() * cls.iron, cls.gold, cls.diamonds, cls.money};
    }

    /** Iron of the cheapest gun the loaded gun mods offer on the gun table; 0 with none. */
    public static int cheapestRecipeIron() {
        int best = Integer.MAX_VALUE;
        for (Purchasable p : purchasableGuns()) {
            best = Math.min(best, VRConfig.COMMON.FIREARM_COST_IRON.get() * p.cls().iron);
        }
        return best == Integer.MAX_VALUE ? 0 : best;
    }

    /** Every gun the loaded gun mods offer: TACZ's indexed guns, then MusketMod's. */
    public static List<Purchasable> purchasableGuns() {
        List<Purchasable> out = new ArrayList<>();
        for (ResourceLocation id : taczGunIds()) {
            ItemStack gun = buildTaczGun(id);
            if (gun.m_41619_()) continue;
            Cls cls = classOf(gun.m_41720_(), id);
            out.add(new Purchasable(cls == null ? Cls.RIFLE : cls, id.m_135815_(), gun, ItemStack.f_41583_));
        }
        ItemStack cartridges = musketAmmo();
        for (Item item : new Item[]{MusketGuns.musket(), MusketGuns.blunderbuss()}) {
            if (item == null) continue;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            out.add(new Purchasable(Cls.RIFLE, key == null ? "musket" : key.m_135815_(), new ItemStack(item), cartridges));
        }
        return out;
    }

    /** A stack of MusketMod cartridges, or empty. */
    private static ItemStack musketAmmo() {
        ResourceLocation id = new ResourceLocation("musketmod", "cartridge");
        if (!ForgeRegistries.ITEMS.containsKey(id)) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item, 16);
    }

    // ---- recruits and factions ---------------------------------------------------------------

    /** True when the faction has any firearm technology. */
    public static boolean anyFirearmTechActive(VillageFaction faction) {
        if (faction == null) return false;
        return TechAccess.isActive(faction, Technology.BASIC_FIREARMS)
                || TechAccess.isActive(faction, Technology.MUSKETS)
                || TechAccess.isActive(faction, Technology.PRECISION_FIREARMS)
                || TechAccess.isActive(faction, Technology.FIREARM_MACHINING);
    }

    private static boolean isFirearm(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        return classOf(stack.m_41720_(), taczGunIdOf(stack)) != null;
    }

    /** True when the recruit holds a firearm in either hand. */
    public static boolean carriesFirearm(AbstractRecruitEntity r) {
        return r != null && (isFirearm(r.m_21205_()) || isFirearm(r.m_21206_()));
    }

    /** True when the recruit's main-hand gun is an automatic weapon. */
    public static boolean isSquadAutomatic(AbstractRecruitEntity r) {
        if (r == null) return false;
        ItemStack held = r.m_21205_();
        return !held.m_41619_() && classOf(held.m_41720_(), taczGunIdOf(held)) == Cls.AUTOMATIC;
    }

    /** Takes a bare TACZ gun item (no gun model, it cannot fire) out of the recruit's hands. */
    public static void sanitizeHeldGun(AbstractRecruitEntity r) {
        if (r == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = r.m_21120_(hand);
            if (!held.m_41619_() && TaczBridge.isGun(held.m_41720_()) && taczGunIdOf(held) == null) {
                r.m_21008_(hand, ItemStack.f_41583_);
            }
        }
    }
}
