package com.example.villagerecruits.armory;

import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Team;

/** Helpers for reading and editing a faction's armoury state: loadouts, gear sets and pinned items. */
public final class ArmoryAccess {
    private ArmoryAccess() {}

    /**
     * One shared instance is returned for every missing loadout. Changing it would affect every
     * faction and rank that has no stored loadout; edits go through editable instead.
     */
    private static final Loadout DEFAULT = new Loadout();

    public static Loadout loadoutFor(VillageFaction f, TroopClass rank) {
        if (f == null || rank == null) return DEFAULT;
        Loadout l = f.loadouts.get(rank);
        return l != null ? l : DEFAULT;
    }

    public static Loadout loadoutFor(ServerLevel level, VillageFaction f, AbstractRecruitEntity r) {
        return loadoutFor(f, TroopClass.of(level, r));
    }

    public static Loadout loadoutFor(ServerLevel level, AbstractRecruitEntity r) {
        if (r == null) return DEFAULT;
        Team t = r.m_5647_();
        if (t == null) return DEFAULT;
        return loadoutFor(level, VillageFactionManager.getFaction(t.m_5758_()), r);
    }

    public static WeaponChoice resolveWeapon(AbstractRecruitEntity r, Loadout l) {
        if (r == null) return WeaponChoice.AUTO;
        Loadout lo = l != null ? l : DEFAULT;
        // Untouched loadouts and empty main hands always resolve to AUTO.
        if (lo.isUntouched() || r.m_21205_().m_41619_()) return WeaponChoice.AUTO;
        // A pinned weapon the recruit cannot use falls back to AUTO instead of being forced.
        return (lo.weapon != WeaponChoice.AUTO && lo.weapon.isCompatibleWith(r)) ? lo.weapon : WeaponChoice.AUTO;
    }

    public static WeaponChoice resolveWeapon(ServerLevel level, VillageFaction f, AbstractRecruitEntity r) {
        return resolveWeapon(r, loadoutFor(level, f, r));
    }

    /** The tier a recruit's armour uses, resolved under the recruit's rank loadout. */
    public static int armorTierFor(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit, int factionBestTier) {
        TroopClass rank = TroopClass.of(level, recruit);
        return loadoutFor(faction, rank).effectiveTier(rank, factionBestTier);
    }

    public static int gearTierFor(VillageFaction faction, TroopClass rank, int factionBestTier) {
        // A null rank gives tier 1 without consulting any loadout. Other ranks are clamped through
        // GearKey.clampTier.
        if (rank == null) return 1;
        return GearKey.clampTier(loadoutFor(faction, rank).effectiveTier(rank, factionBestTier));
    }

    // ---- Gear state per gear key ------------------------------------------------------------------------

    private static final GearSet NO_GEAR = new GearSet();

    /** The stored gear for this key, or the nearest non-empty lower tier of the same rank and kind. */
    public static GearSet gearFor(VillageFaction faction, GearKey key) {
        if (faction == null || key == null) return NO_GEAR;
        GearSet stored = faction.gear.get(key);
        if (stored != null && !stored.isEmpty()) return stored;
        // The search only goes downward: if tiers 3 and 2 are empty and tier 1 is set, a tier-3
        // key gets tier 1's set. A higher tier is never used. If every tier is empty, the result
        // is still non-null.
        for (int t = key.tier() - 1; t >= 1; t--) {
            GearSet lower = faction.gear.get(new GearKey(key.rank(), key.kind(), t));
            if (lower != null && !lower.isEmpty()) return lower;
        }
        return stored != null ? stored : NO_GEAR;
    }

    /** The key this recruit's gear resolves under: rank + kind + tier. */
    public static GearKey keyFor(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit, int factionBestTier) {
        TroopClass rank = TroopClass.of(level, recruit);
        return new GearKey(rank, TroopKind.of(recruit), gearTierFor(faction, rank, factionBestTier));
    }

    public static GearSet gearFor(ServerLevel level, VillageFaction faction, AbstractRecruitEntity recruit, int factionBestTier) {
        return gearFor(faction, keyFor(level, faction, recruit, factionBestTier));
    }

    /**
     * The stack a slot should wear, given the pins the faction currently has tech for. A slot with no
     * eligible pin, or a recruit type that does not wear this slot, resolves to an empty stack.
     */
    public static ItemStack pinnedItemFor(ServerLevel level, VillageFaction faction,
                                          AbstractRecruitEntity recruit, ArmorySlot slot, int factionBestTier) {
        if (faction == null || recruit == null || slot == null) return ItemStack.f_41583_;
        if (!slot.appliesTo(recruit)) return ItemStack.f_41583_;
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        if (ArmorKit.isArmorSlot(slot)) {
            // No armour kits: leave this slot alone.
            if (set.armor.isEmpty()) return ItemStack.f_41583_;
            // A whole kit is chosen by the recruit's bucket, so all four armour slots come from
            // the same kit. A blank slot in that kit still gives an empty stack.
            ArmorKit kit = set.armor.get(indexFor(recruit, set.armor.size()));
            // false selects the base-id unlock check used for armour.
            return buildStack(faction, kit.get(slot), false);
        }
        return resolveList(faction, recruit, set.pins(slot), slot);
    }

    public static boolean hasPinFor(ServerLevel level, VillageFaction faction,
                                    AbstractRecruitEntity recruit, ArmorySlot slot, int factionBestTier) {
        return !pinnedItemFor(level, faction, recruit, slot, factionBestTier).m_41619_();
    }

    /** The sidearm stack for a ranged recruit, or an empty stack. */
    public static ItemStack backupMeleeFor(ServerLevel level, VillageFaction faction,
                                           AbstractRecruitEntity recruit, int factionBestTier) {
        if (faction == null || recruit == null) return ItemStack.f_41583_;
        // Only ranged recruit types get a sidearm.
        if (!WeaponChoice.isRangedType(recruit)) return ItemStack.f_41583_;
        GearSet set = gearFor(level, faction, recruit, factionBestTier);
        return resolveList(faction, recruit, set.sidearm, ArmorySlot.MELEE);
    }

    /** Picks one unlocked pin from the list and builds it, or returns an empty stack. */
    private static ItemStack resolveList(VillageFaction faction, AbstractRecruitEntity recruit,
                                         List<String> pins, ArmorySlot slot) {
        if (pins == null || pins.isEmpty()) return ItemStack.f_41583_;
        // Weapon slots are gated by the weapon unlock check, the rest by the base id.
        boolean weaponSlot = slot == ArmorySlot.MELEE || slot == ArmorySlot.RANGED;
        List<String> allowed = new ArrayList<>(pins.size());
        // Locked pins are filtered out before picking, so the bucket index is taken over unlocked
        // ids only. Unlocking another pin can change which entry a recruit gets.
        for (String id : pins) {
            boolean ok = weaponSlot
                    ? TechRequirements.isWeaponUnlocked(faction, ArmoryIds.item(id))
                    : TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id));
            if (ok) allowed.add(id);
        }
        if (allowed.isEmpty()) return ItemStack.f_41583_;
        // buildStack checks the unlock again and returns an empty stack if the chosen id does not
        // resolve to an item.
        return buildStack(faction, pickFor(recruit, allowed), weaponSlot);
    }

    /** Build one pin if its item exists and is unlocked, else an empty stack. */
    private static ItemStack buildStack(VillageFaction faction, String id, boolean weaponSlot) {
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        Item item = ArmoryIds.item(id);
        if (item == null) return ItemStack.f_41583_;
        boolean unlocked = weaponSlot
                ? TechRequirements.isWeaponUnlocked(faction, item)
                : TechRequirements.isUnlocked(faction, ArmoryIds.baseId(id));
        if (!unlocked) return ItemStack.f_41583_;
        return ArmoryIds.build(id);
    }

    /**
     * Deterministic spread over a pool, keyed on the recruit UUID, so each recruit keeps the same entry
     * every time it is asked.
     */
    public static String pickFor(AbstractRecruitEntity recruit, List<String> options) {
        if (options.isEmpty()) return "";
        // A null recruit always gets the first option.
        if (options.size() == 1 || recruit == null) return options.get(0);
        return options.get(indexFor(recruit, options.size()));
    }

    /** A stable bucket for one recruit. */
    public static int indexFor(AbstractRecruitEntity recruit, int size) {
        if (size <= 1 || recruit == null) return 0;
        // floorMod keeps the index within 0..size-1 even for negative hash codes: a hash of -7
        // with size 3 gives 2.
        return Math.floorMod(recruit.m_20148_().hashCode(), size);
    }

    /** Does the recruit already wear the built pinned stack in this slot? */
    public static boolean alreadyWearingPin(AbstractRecruitEntity recruit,
                                            ArmorySlot slot, ItemStack pinned) {
        if (recruit == null || slot == null || pinned.m_41619_()) return false;
        return ArmoryIds.sameAs(recruit.m_6844_(slot.vanillaSlot()), pinned);
    }

    public static Loadout editable(VillageFaction f, TroopClass rank) {
        if (f == null || rank == null) return new Loadout();
        // Returns the stored instance, creating and storing an empty one if none exists. Edits
        // therefore apply at once, but this method does not call markDirty, and the untouched
        // entry stays stored until setLoadout removes it.
        return f.loadouts.computeIfAbsent(rank, r -> new Loadout());
    }

    public static void setLoadout(ServerLevel level, VillageFaction f, TroopClass rank, Loadout loadout) {
        if (f == null || rank == null) return;
        // Untouched loadouts are removed, so the map holds only customised ranks and loadoutFor
        // returns DEFAULT for the rest.
        if (loadout == null || loadout.isUntouched()) f.loadouts.remove(rank);
        else f.loadouts.put(rank, loadout.copy());
        markDirty(level);
    }

    /** A copy of the stored gear for editing. */
    public static GearSet editableGear(VillageFaction f, GearKey key) {
        if (f == null || key == null) return new GearSet();
        GearSet stored = f.gear.get(key);
        // A missing key gives a fresh set rather than NO_GEAR, so the caller can fill it and hand
        // it to storeGear.
        return stored == null ? new GearSet() : stored.copy();
    }

    /** Empty sets are removed rather than stored. */
    public static void storeGear(ServerLevel level, VillageFaction f, GearKey key, GearSet set) {
        if (f == null || key == null) return;
        // Removing an empty set lets gearFor's lower-tier fallback apply to this key again.
        if (set == null || set.isEmpty()) f.gear.remove(key);
        else f.gear.put(key, set.copy());
        markDirty(level);
    }

    public static void reset(ServerLevel level, VillageFaction f) {
        if (f == null) return;
        f.loadouts.clear();
        f.gear.clear();
        markDirty(level);
    }

    public static void markDirty(ServerLevel level) {
        // With a null level, the edit is made but nothing is marked.
        if (level != null) VillageFactionSaveData.get(level).m_77762_();
    }
}
