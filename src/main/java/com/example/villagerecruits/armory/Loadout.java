package com.example.villagerecruits.armory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * The arms &amp; kit policy for ONE troop class: weapon preference,
 * armour tier cap, shield rule, enchant posture. No item slots here.
 */
public final class Loadout {

    /** Sentinel for {@link #armorTierCap}: follow the village's best tier, with a class offset. */
    public static final int TIER_AUTO = -1;

    /**
     * Constants are saved by name(), so renaming one makes stored values load as AUTO.
     */
    public enum ShieldRule {
        AUTO("Auto"), ALWAYS("Always"), NEVER("Never");

        public final String display;

        ShieldRule(String display) {
            this.display = display;
        }

        /**
         * Matching is trimmed and case-insensitive. A null or unknown name falls back to AUTO
         * instead of failing.
         */
        public static ShieldRule byName(String s) {
            if (s == null) return AUTO;
            for (ShieldRule r : values()) if (r.name().equalsIgnoreCase(s.trim())) return r;
            return AUTO;
        }
    }

    public enum EnchantPref {
        AUTO("Auto"), NONE("None"), OFFENSE("Offense"), DEFENSE("Defense");

        public final String display;

        EnchantPref(String display) {
            this.display = display;
        }

        public static EnchantPref byName(String s) {
            if (s == null) return AUTO;
            for (EnchantPref p : values()) if (p.name().equalsIgnoreCase(s.trim())) return p;
            return AUTO;
        }
    }

    public WeaponChoice weapon = WeaponChoice.AUTO;
    /** {@link #TIER_AUTO} (class-relative) or an explicit ceiling. */
    public int armorTierCap = TIER_AUTO;
    public ShieldRule shield = ShieldRule.AUTO;
    public EnchantPref enchants = EnchantPref.AUTO;

    public Loadout() {
    }

    /**
     * Null enums become AUTO. The tier cap is stored as given, and effectiveTier clamps any value
     * other than TIER_AUTO into 0 to the best tier.
     */
    public Loadout(WeaponChoice weapon, int armorTierCap, ShieldRule shield, EnchantPref enchants) {
        this.weapon = weapon == null ? WeaponChoice.AUTO : weapon;
        this.armorTierCap = armorTierCap;
        this.shield = shield == null ? ShieldRule.AUTO : shield;
        this.enchants = enchants == null ? EnchantPref.AUTO : enchants;
    }

    /** True when every setting is still at its default. */
    public boolean isUntouched() {
        return weapon == WeaponChoice.AUTO && armorTierCap == TIER_AUTO
                && shield == ShieldRule.AUTO && enchants == EnchantPref.AUTO;
    }

    /**
     * The fields are public and mutable, so edit a copy and store it back rather than changing a
     * shared instance.
     */
    public Loadout copy() {
        return new Loadout(weapon, armorTierCap, shield, enchants);
    }

    /**
     * Resolves {@link #armorTierCap} for a member of {@code rank}: TIER_AUTO applies
     * the class offset against the village's best tier; an explicit cap is
     * clamped to that best tier. The result is never below 0.
     */
    public int effectiveTier(TroopClass rank, int factionBestTier) {
        // Example with best tier 3: a soldier on TIER_AUTO gets 3 - 1 = 2 and a leader gets 3. An
        // explicit cap of 5 becomes 3. With best tier 0, a soldier's -1 is lifted to 0.
        int base = armorTierCap == TIER_AUTO ? factionBestTier - rank.defaultTierOffset() : Math.min(armorTierCap, factionBestTier);
        return Math.max(0, Math.min(factionBestTier, base));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Weapon", weapon.name());
        tag.m_128405_("ArmorTierCap", armorTierCap);
        tag.m_128359_("Shield", shield.name());
        tag.m_128359_("Enchants", enchants.name());
        return tag;
    }

    public static Loadout load(CompoundTag tag) {
        Loadout out = new Loadout();
        if (tag == null) return out;
        // Unknown, renamed or absent names load as AUTO through byName.
        out.weapon = WeaponChoice.byName(tag.m_128461_("Weapon"));
        // When the ArmorTierCap check fails, the cap reads as TIER_AUTO rather than 0, so the
        // armour stays class-relative.
        out.armorTierCap = tag.m_128441_("ArmorTierCap") ? tag.m_128451_("ArmorTierCap") : TIER_AUTO;
        out.shield = ShieldRule.byName(tag.m_128461_("Shield"));
        out.enchants = EnchantPref.byName(tag.m_128461_("Enchants"));
        return out;
    }

    /**
     * Reads a legacy "Items" CompoundTag (slotName → String or ListTag of ids)
     * into per-slot id lists, skipping unknown slots, blank ids and duplicates.
     */
    public static Map<ArmorySlot, List<String>> loadLegacyItems(CompoundTag tag) {
        EnumMap<ArmorySlot, List<String>> out = new EnumMap<>(ArmorySlot.class);
        if (tag == null || !tag.m_128441_("Items")) return out;
        CompoundTag pins = tag.m_128469_("Items");
        for (String key : pins.m_128431_()) {
            ArmorySlot slot = ArmorySlot.byName(key);
            if (slot == null) continue;
            List<String> ids = new ArrayList<>();
            // A list entry keeps first-seen order and drops blanks and repeats. A single string
            // entry gives a one-id list.
            if (pins.m_128425_(key, 9)) {
                ListTag list = pins.m_128437_(key, 8);
                for (int i = 0; i < list.size(); i++) {
                    String id = list.m_128778_(i);
                    if (!id.isBlank() && !ids.contains(id)) ids.add(id);
                }
            } else {
                String id = pins.m_128461_(key);
                if (!id.isBlank()) ids.add(id);
            }
            // A slot whose ids were all blank is left out of the map entirely.
            if (!ids.isEmpty()) out.put(slot, ids);
        }
        return out;
    }

    @Override
    public String toString() {
        return "Loadout{" + weapon + ", tierCap=" + armorTierCap + ", shield=" + shield + ", ench=" + enchants + "}";
    }
}
