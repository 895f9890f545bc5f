/*
 * Builds default troop equipment as registry id strings. It reads each tier's armour and weapon
 * material names from the common config and maps each name onto fixed vanilla items. Tiers are
 * clamped to 1..3 before lookup, so an out-of-range tier reuses the nearest tier's settings.
 * forKey and armorKit share armorPiece, and an unknown material name maps to empty ids: forKey
 * drops these, while armorKit passes them through.
 */
package com.example.villagerecruits.armory;

import com.example.villagerecruits.config.VRConfig;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Default equipment for troops: vanilla armour and weapons picked by the per-tier
 * materials from the common config.
 */
public final class ArmoryDefaults {

    private ArmoryDefaults() {}

    public static String armorMaterial(int tier) {
        // The config value is read on every call and nothing is cached here; tier 0 reads the tier
        // 1 setting and tier 9 reads the tier 3 setting.
        return switch (GearKey.clampTier(tier)) {
            case 1 -> VRConfig.COMMON.TIER1_ARMOR.get();
            case 2 -> VRConfig.COMMON.TIER2_ARMOR.get();
            default -> VRConfig.COMMON.TIER3_ARMOR.get();
        };
    }

    public static String weaponMaterial(int tier) {
        return switch (GearKey.clampTier(tier)) {
            case 1 -> VRConfig.COMMON.TIER1_WEAPON.get();
            case 2 -> VRConfig.COMMON.TIER2_WEAPON.get();
            default -> VRConfig.COMMON.TIER3_WEAPON.get();
        };
    }

    /** Everything a troop of this kind needs to be dressed properly, in one call. */
    public static Map<ArmorySlot, String> forKey(TroopKind kind, int tier) {
        Map<ArmorySlot, String> out = new EnumMap<>(ArmorySlot.class);
        // A null kind is dressed as melee, and the tier is clamped once so the armour and the
        // melee weapon below agree on it.
        if (kind == null) kind = TroopKind.MELEE;
        int t = GearKey.clampTier(tier);
        String armor = armorMaterial(t);
        // put skips empty ids, so a material name that armorPiece does not know leaves all four
        // armour slots absent rather than mapped to empty strings.
        put(out, ArmorySlot.HEAD, armorPiece(armor, ArmorySlot.HEAD));
        put(out, ArmorySlot.CHEST, armorPiece(armor, ArmorySlot.CHEST));
        put(out, ArmorySlot.LEGS, armorPiece(armor, ArmorySlot.LEGS));
        put(out, ArmorySlot.FEET, armorPiece(armor, ArmorySlot.FEET));
        // Ranged and crossbow troops get a fixed ranged item plus a melee weapon from the tier 1
        // weapon material, whatever t is; every other kind gets a tier-t weapon. No branch fills
        // OFFHAND. Example: RANGED at tier 3 gets tier 3 armour but the tier 1 weapon material.
        switch (kind) {
            case RANGED -> {
                put(out, ArmorySlot.RANGED, id(Items.f_42411_));
                // A bow troop still needs something to swing when the fight closes.
                put(out, ArmorySlot.MELEE, meleeWeapon(weaponMaterial(1), false));
            }
            case CROSSBOW -> {
                put(out, ArmorySlot.RANGED, id(Items.f_42717_));
                put(out, ArmorySlot.MELEE, meleeWeapon(weaponMaterial(1), false));
            }
            default -> put(out, ArmorySlot.MELEE, meleeWeapon(weaponMaterial(t), false));
        }
        return out;
    }

    /** The armour half of {@link #forKey}. */
    public static ArmorKit armorKit(int tier) {
        // armorMaterial clamps the tier itself, and unlike forKey, empty ids from an unknown
        // material are handed to ArmorKit as they are.
        String mat = armorMaterial(tier);
        return new ArmorKit(
                armorPiece(mat, ArmorySlot.HEAD),
                armorPiece(mat, ArmorySlot.CHEST),
                armorPiece(mat, ArmorySlot.LEGS),
                armorPiece(mat, ArmorySlot.FEET));
    }

    private static void put(Map<ArmorySlot, String> map, ArmorySlot slot, String id) {
        if (id != null && !id.isEmpty()) {
            map.put(slot, id);
        }
    }

    private static String armorPiece(String material, ArmorySlot slot) {
        // Names match exactly and case-sensitively, and a null material becomes empty and falls to
        // the default. Any slot other than the four armour ones gives an empty id.
        return switch (material == null ? "" : material) {
            case "leather" -> switch (slot) {
                case HEAD -> id(Items.f_42407_);
                case CHEST -> id(Items.f_42408_);
                case LEGS -> id(Items.f_42462_);
                case FEET -> id(Items.f_42463_);
                default -> "";
            };
            case "chainmail" -> switch (slot) {
                case HEAD -> id(Items.f_42464_);
                case CHEST -> id(Items.f_42465_);
                case LEGS -> id(Items.f_42466_);
                case FEET -> id(Items.f_42467_);
                default -> "";
            };
            case "iron" -> switch (slot) {
                case HEAD -> id(Items.f_42468_);
                case CHEST -> id(Items.f_42469_);
                case LEGS -> id(Items.f_42470_);
                case FEET -> id(Items.f_42471_);
                default -> "";
            };
            case "gold" -> switch (slot) {
                case HEAD -> id(Items.f_42476_);
                case CHEST -> id(Items.f_42477_);
                case LEGS -> id(Items.f_42478_);
                case FEET -> id(Items.f_42479_);
                default -> "";
            };
            case "diamond" -> switch (slot) {
                case HEAD -> id(Items.f_42472_);
                case CHEST -> id(Items.f_42473_);
                case LEGS -> id(Items.f_42474_);
                case FEET -> id(Items.f_42475_);
                default -> "";
            };
            case "netherite" -> switch (slot) {
                case HEAD -> id(Items.f_42480_);
                case CHEST -> id(Items.f_42481_);
                case LEGS -> id(Items.f_42482_);
                case FEET -> id(Items.f_42483_);
                default -> "";
            };
            default -> "";
        };
    }

    private static String meleeWeapon(String material, boolean axe) {
        // The weapon names include wood and stone but not leather or chainmail, so a weapon config
        // of leather yields an empty id. The axe flag picks the other item for each material, and
        // every caller here passes false.
        return switch (material == null ? "" : material) {
            case "wood" -> id(axe ? Items.f_42423_ : Items.f_42420_);
            case "stone" -> id(axe ? Items.f_42428_ : Items.f_42425_);
            case "iron" -> id(axe ? Items.f_42386_ : Items.f_42383_);
            case "gold" -> id(axe ? Items.f_42433_ : Items.f_42430_);
            case "diamond" -> id(axe ? Items.f_42391_ : Items.f_42388_);
            case "netherite" -> id(axe ? Items.f_42396_ : Items.f_42393_);
            default -> "";
        };
    }

    private static String id(Item item) {
        // Gives the namespace:path form of the item's registry key, or empty when the item has no
        // key.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.toString();
    }
}
