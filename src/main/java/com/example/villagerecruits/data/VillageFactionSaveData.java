/*
 * Writes every village faction and the set of chunk keys to one NBT compound and rebuilds them on
 * load. Saving walks `getAllFactions` and turns each faction into a compound through
 * `saveFaction`. Loading clears the static `FACTIONS` map under `FACTION_LOCK` and refills it from
 * `loadFaction`, which drops entries without an id. `get` always resolves the overworld's storage,
 * so every dimension shares one instance. Its empty supplier also clears `FACTIONS`, so after
 * `get` the static map holds only what this save contains. Optional strings, positions and UUIDs
 * are written only when non-null and read back as null when absent.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.Technology;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The overworld's village-faction data: every {@link VillageFaction} (held in
 * {@link VillageFactionManager#FACTIONS}) and the chunks that already got a tower
 * ({@link #generatedChunks}, keyed {@code "chunkX,chunkZ"}).
 *
 * <p>One CompoundTag per faction under {@code Factions}; maps keyed by a centre are written as
 * lists of {@code {K: long, V: int}}.
 */
public class VillageFactionSaveData extends SavedData {

    public static final String DATA_NAME = "village_factions";

    /** Chunks ("x,z") where a tower was generated or vetoed: a spawner there removes itself. */
    public final Set<String> generatedChunks = new HashSet<>();

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag factions = new ListTag();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            // A faction without an id is skipped, since the id becomes its `FACTIONS` key on load.
            if (f.id != null) factions.add(saveFaction(f));
        }
        tag.m_128365_("Factions", factions);
        ListTag chunks = new ListTag();
        // Chunk keys are stored verbatim as string tags; their `"x,z"` format is not checked on
        // either side.
        for (String key : generatedChunks) chunks.add(StringTag.m_129297_(key));
        tag.m_128365_("GeneratedChunks", chunks);
        return tag;
    }

    public static VillageFactionSaveData load(CompoundTag tag) {
        VillageFactionSaveData data = new VillageFactionSaveData();
        // The clear and refill happen inside one lock, so code that also synchronizes on
        // `FACTION_LOCK` never sees a half-filled map. `generatedChunks` belongs to this fresh
        // instance and needs no lock.
        synchronized (VillageFactionManager.FACTION_LOCK) {
            VillageFactionManager.FACTIONS.clear();
            ListTag factions = tag.m_128437_("Factions", Tag.TAG_COMPOUND);
            for (int i = 0; i < factions.size(); i++) {
                VillageFaction f = loadFaction(factions.m_128728_(i));
                // Two saved factions with the same id leave only the later one in the map.
                if (f != null) VillageFactionManager.FACTIONS.put(f.id, f);
            }
        }
        // 8 is the string tag type; a list of any other type reads as empty.
        ListTag chunks = tag.m_128437_("GeneratedChunks", 8 /* string */);
        for (int i = 0; i < chunks.size(); i++) data.generatedChunks.add(chunks.m_128778_(i));
        return data;
    }

    /** The data of the server's overworld, loaded on first use. */
    public static VillageFactionSaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                VillageFactionSaveData::load,
                () -> {
                    // With no saved file, the static map is still emptied, so nothing already in
                    // memory carries into a save that has no faction data.
                    synchronized (VillageFactionManager.FACTION_LOCK) {
                        VillageFactionManager.FACTIONS.clear();
                    }
                    return new VillageFactionSaveData();
                },
                DATA_NAME);
    }

    // ---- one faction ----

    private static CompoundTag saveFaction(VillageFaction f) {
        // Field names here must match the keys `loadFaction` reads; renaming one on only one side
        // silently loses that value on the next load.
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", f.id);
        ListTag recruits = new ListTag();
        // Each recruit UUID is wrapped in its own compound under `"U"`, because a list tag can
        // only hold one tag type.
        for (UUID u : f.recruits) {
            CompoundTag r = new CompoundTag();
            r.m_128362_("U", u);
            recruits.add(r);
        }
        t.m_128365_("Recruits", recruits);
        // These ints and flags are always written; on load a missing key reads as 0 or false.
        t.m_128405_("Workers", f.workers);
        t.m_128405_("BuildOffset", f.buildOffset);
        t.m_128379_("RoadsGenerated", f.roadsGenerated);
        t.m_128405_("AutoFixOffset", f.autoFixOffset);
        t.m_128356_("LastAutoFix", f.lastAutoFix);
        t.m_128405_("EconomyPoints", f.economyPoints);
        t.m_128405_("ExpansionPoints", f.expansionPoints);
        t.m_128405_("ConstructionPoints", f.constructionPoints);
        t.m_128405_("CharcoalPending", f.charcoalPending);
        t.m_128405_("CharcoalReadyIn", f.charcoalReadyIn);

        // Family maps go through `saveFamilies` (keyed by enum name) and ore maps through
        // `saveCounts` (keyed by the raw string).
        t.m_128365_("Materials", saveFamilies(f.materials));
        t.m_128365_("PendingMaterials", saveFamilies(f.pendingMaterials));
        t.m_128365_("MaterialDebt", saveFamilies(f.materialDebt));
        t.m_128365_("Ores", saveCounts(f.oreCounts));
        t.m_128365_("PendingOres", saveCounts(f.pendingOreCounts));
        t.m_128365_("OreDebt", saveCounts(f.oreDebt));
        ListTag physical = new ListTag();
        // Per-centre family maps become a list of `{K: centre key, V: family compound}`, because
        // NBT compound keys must be strings.
        for (Map.Entry<Long, EnumMap<ResourceFamily, Integer>> e : f.physicalByCenter.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("K", e.getKey());
            c.m_128365_("V", saveFamilies(e.getValue()));
            physical.add(c);
        }
        t.m_128365_("PhysicalByCenter", physical);
        ListTag physicalOre = new ListTag();
        for (Map.Entry<Long, Map<String, Integer>> e : f.physicalOreByCenter.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("K", e.getKey());
            c.m_128365_("V", saveCounts(e.getValue()));
            physicalOre.add(c);
        }
        t.m_128365_("PhysicalOreByCenter", physicalOre);

        t.m_128405_("EconomyOffset", f.economyOffset);
        ListTag centers = new ListTag();
        // Null centres are dropped, so the loaded list can be shorter than the saved one.
        for (BlockPos c : f.additionalCenters) {
            if (c == null) continue;
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("P", c.m_121878_());
            centers.add(ct);
        }
        t.m_128365_("AdditionalCenters", centers);
        t.m_128379_("CenterLocked", f.centerLocked);
        // The population cap is always written; `loadFaction` falls back to -1 only when the key
        // is absent.
        t.m_128405_("PopulationCap", f.currentPopulationCap);
        t.m_128365_("CenterCaps", saveKeyed(f.centerPopulationCaps));
        t.m_128365_("VillagerLedger", saveKeyed(f.centerVillagerLedger));
        t.m_128365_("PendingRecruits", saveKeyed(f.centerPendingRecruits));
        t.m_128365_("BedLedger", saveKeyed(f.centerBedLedger));

        // Only written when set; `loadFaction` restores null when the key is missing.
        if (f.specialType != null) t.m_128359_("SpecialType", f.specialType);
        if (f.specialName != null) t.m_128359_("SpecialName", f.specialName);
        CompoundTag tech = new CompoundTag();
        // Tech levels are keyed by each technology's `key` string and read back through
        // `Technology.byKey`.
        for (Map.Entry<Technology, Integer> e : f.techLevels.entrySet()) tech.m_128405_(e.getKey().key, e.getValue());
        t.m_128365_("TechLevels", tech);
        ListTag disabled = new ListTag();
        for (Technology d : f.techDisabled) disabled.add(StringTag.m_129297_(d.key));
        t.m_128365_("TechDisabled", disabled);
        if (f.researchingTech != null) t.m_128359_("Researching", f.researchingTech.key);
        t.m_128405_("ResearchProgress", f.researchProgress);
        if (f.researchingTech2 != null) t.m_128359_("Researching2", f.researchingTech2.key);
        t.m_128405_("ResearchProgress2", f.researchProgress2);
        if (f.starterTech != null) t.m_128359_("StarterTech", f.starterTech);

        // These longs are always written, so they reload unchanged; only the centre position below
        // is optional.
        t.m_128356_("ArmourSeenAt", f.armourSeenAt);
        t.m_128356_("WarOutcomeAt", f.warOutcomeAt);
        t.m_128379_("WarOutcomeWin", f.warOutcomeWin);
        if (f.warOutcomeCenter != null) t.m_128356_("WarOutcomeCenter", f.warOutcomeCenter.m_121878_());

        CompoundTag loadouts = new CompoundTag();
        for (Map.Entry<TroopClass, Loadout> e : f.loadouts.entrySet()) {
            // Loadouts are keyed by the enum constant's `name()`; `loadFaction` resolves it with
            // `TroopClass.byName`.
            loadouts.m_128365_(e.getKey().name(), e.getValue().save());
        }
        t.m_128365_("Loadouts", loadouts);
        CompoundTag gear = new CompoundTag();
        for (Map.Entry<GearKey, GearSet> e : f.gear.entrySet()) {
            // Empty gear sets are not written, so after a reload their key is simply absent from
            // `f.gear`.
            if (!e.getValue().isEmpty()) gear.m_128365_(e.getKey().encode(), e.getValue().save());
        }
        t.m_128365_("Gear", gear);

        // Positions are stored packed into one long and unpacked with `BlockPos.m_122022_` on
        // load.
        if (f.rootBed != null) t.m_128356_("RootBed", f.rootBed.m_121878_());
        if (f.center != null) t.m_128356_("Center", f.center.m_121878_());
        if (f.armyGroupUUID != null) t.m_128362_("ArmyGroup", f.armyGroupUUID);
        if (f.fakePlayerUUID != null) t.m_128362_("FakePlayer", f.fakePlayerUUID);
        return t;
    }

    private static VillageFaction loadFaction(CompoundTag t) {
        String id = t.m_128461_("Id");
        // A missing or empty id returns null, and `load` then skips the whole entry.
        if (id == null || id.isEmpty()) return null;
        VillageFaction f = new VillageFaction(id);
        ListTag recruits = t.m_128437_("Recruits", Tag.TAG_COMPOUND);
        for (int i = 0; i < recruits.size(); i++) {
            CompoundTag r = recruits.m_128728_(i);
            // A recruit compound without a UUID under `"U"` is skipped rather than added.
            if (r.m_128403_("U")) f.recruits.add(r.m_128342_("U"));
        }
        f.workers = t.m_128451_("Workers");
        // `BuildOffset`, `AutoFixOffset`, `EconomyOffset` and `PopulationCap` fall back to -1 when
        // absent, while the other ints read 0. For example, a tag without `BuildOffset` yields -1,
        // but one without `Workers` yields 0.
        f.buildOffset = t.m_128441_("BuildOffset") ? t.m_128451_("BuildOffset") : -1;
        f.roadsGenerated = t.m_128471_("RoadsGenerated");
        f.autoFixOffset = t.m_128441_("AutoFixOffset") ? t.m_128451_("AutoFixOffset") : -1;
        f.lastAutoFix = t.m_128454_("LastAutoFix");
        f.economyPoints = t.m_128451_("EconomyPoints");
        f.expansionPoints = t.m_128451_("ExpansionPoints");
        f.constructionPoints = t.m_128451_("ConstructionPoints");
        f.charcoalPending = t.m_128451_("CharcoalPending");
        f.charcoalReadyIn = t.m_128451_("CharcoalReadyIn");

        // A missing compound reads as empty, so the faction's map keeps whatever the constructor
        // put in it.
        loadFamilies(t.m_128469_("Materials"), f.materials);
        loadFamilies(t.m_128469_("PendingMaterials"), f.pendingMaterials);
        loadFamilies(t.m_128469_("MaterialDebt"), f.materialDebt);
        loadCounts(t.m_128469_("Ores"), f.oreCounts);
        loadCounts(t.m_128469_("PendingOres"), f.pendingOreCounts);
        loadCounts(t.m_128469_("OreDebt"), f.oreDebt);
        ListTag physical = t.m_128437_("PhysicalByCenter", Tag.TAG_COMPOUND);
        for (int i = 0; i < physical.size(); i++) {
            CompoundTag c = physical.m_128728_(i);
            // Each centre gets its own fresh map, so centres never share one instance.
            EnumMap<ResourceFamily, Integer> m = new EnumMap<>(ResourceFamily.class);
            loadFamilies(c.m_128469_("V"), m);
            f.physicalByCenter.put(c.m_128454_("K"), m);
        }
        ListTag physicalOre = t.m_128437_("PhysicalOreByCenter", Tag.TAG_COMPOUND);
        for (int i = 0; i < physicalOre.size(); i++) {
            CompoundTag c = physicalOre.m_128728_(i);
            Map<String, Integer> m = new java.util.HashMap<>();
            loadCounts(c.m_128469_("V"), m);
            f.physicalOreByCenter.put(c.m_128454_("K"), m);
        }

        f.economyOffset = t.m_128441_("EconomyOffset") ? t.m_128451_("EconomyOffset") : -1;
        ListTag centers = t.m_128437_("AdditionalCenters", Tag.TAG_COMPOUND);
        for (int i = 0; i < centers.size(); i++) {
            // Order is kept from the saved list; duplicates are not removed.
            f.additionalCenters.add(BlockPos.m_122022_(centers.m_128728_(i).m_128454_("P")));
        }
        f.centerLocked = t.m_128471_("CenterLocked");
        f.currentPopulationCap = t.m_128441_("PopulationCap") ? t.m_128451_("PopulationCap") : -1;
        // The four per-centre int ledgers share the `{K, V}` list layout written by `saveKeyed`.
        loadKeyed(t.m_128437_("CenterCaps", Tag.TAG_COMPOUND), f.centerPopulationCaps);
        loadKeyed(t.m_128437_("VillagerLedger", Tag.TAG_COMPOUND), f.centerVillagerLedger);
        loadKeyed(t.m_128437_("PendingRecruits", Tag.TAG_COMPOUND), f.centerPendingRecruits);
        loadKeyed(t.m_128437_("BedLedger", Tag.TAG_COMPOUND), f.centerBedLedger);

        f.specialType = t.m_128441_("SpecialType") ? t.m_128461_("SpecialType") : null;
        f.specialName = t.m_128441_("SpecialName") ? t.m_128461_("SpecialName") : null;
        CompoundTag tech = t.m_128469_("TechLevels");
        // Keys that `Technology.byKey` does not resolve are skipped, and the same holds for
        // disabled entries below.
        for (String key : tech.m_128431_()) {
            Technology tk = Technology.byKey(key);
            if (tk != null) f.techLevels.put(tk, tech.m_128451_(key));
        }
        ListTag disabled = t.m_128437_("TechDisabled", 8 /* string */);
        for (int i = 0; i < disabled.size(); i++) {
            Technology tk = Technology.byKey(disabled.m_128778_(i));
            if (tk != null) f.techDisabled.add(tk);
        }
        f.researchingTech = Technology.byKey(t.m_128461_("Researching"));
        f.researchProgress = t.m_128451_("ResearchProgress");
        f.researchingTech2 = Technology.byKey(t.m_128461_("Researching2"));
        f.researchProgress2 = t.m_128451_("ResearchProgress2");
        f.starterTech = t.m_128441_("StarterTech") ? t.m_128461_("StarterTech") : null;

        f.armourSeenAt = t.m_128454_("ArmourSeenAt");
        f.warOutcomeAt = t.m_128454_("WarOutcomeAt");
        f.warOutcomeWin = t.m_128471_("WarOutcomeWin");
        // A win/loss position is restored only when it was written; otherwise it stays null.
        f.warOutcomeCenter = t.m_128441_("WarOutcomeCenter") ? BlockPos.m_122022_(t.m_128454_("WarOutcomeCenter")) : null;

        CompoundTag loadouts = t.m_128469_("Loadouts");
        for (String key : loadouts.m_128431_()) {
            // A loadout whose name no longer matches a `TroopClass` is dropped.
            TroopClass tc = TroopClass.byName(key);
            if (tc != null) f.loadouts.put(tc, Loadout.load(loadouts.m_128469_(key)));
        }
        CompoundTag gear = t.m_128469_("Gear");
        for (String key : gear.m_128431_()) {
            // Gear keys go through `GearKey.decode`, the counterpart of `encode` in `saveFaction`;
            // undecodable keys are skipped.
            GearKey gk = GearKey.decode(key);
            if (gk != null) f.gear.put(gk, GearSet.load(gear.m_128469_(key)));
        }

        f.rootBed = t.m_128441_("RootBed") ? BlockPos.m_122022_(t.m_128454_("RootBed")) : null;
        f.center = t.m_128441_("Center") ? BlockPos.m_122022_(t.m_128454_("Center")) : null;
        // `m_128403_` checks for a stored UUID, so a missing army group or fake player reloads as
        // null.
        f.armyGroupUUID = t.m_128403_("ArmyGroup") ? t.m_128342_("ArmyGroup") : null;
        f.fakePlayerUUID = t.m_128403_("FakePlayer") ? t.m_128342_("FakePlayer") : null;
        return f;
    }

    // ---- map helpers ----

    private static CompoundTag saveFamilies(Map<ResourceFamily, Integer> m) {
        // Entries with a null count are left out of the compound.
        CompoundTag t = new CompoundTag();
        for (Map.Entry<ResourceFamily, Integer> e : m.entrySet()) {
            if (e.getValue() != null) t.m_128405_(e.getKey().name(), e.getValue());
        }
        return t;
    }

    private static void loadFamilies(CompoundTag t, Map<ResourceFamily, Integer> into) {
        // Only current `ResourceFamily` names are looked up, so tag keys matching no family are
        // ignored. Families missing from the tag keep their existing value in `into`.
        for (ResourceFamily fam : ResourceFamily.values()) {
            if (t.m_128441_(fam.name())) into.put(fam, t.m_128451_(fam.name()));
        }
    }

    private static CompoundTag saveCounts(Map<String, Integer> m) {
        // Entries with a null key or null count are skipped; every other ore id becomes its own
        // int field.
        CompoundTag t = new CompoundTag();
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) t.m_128405_(e.getKey(), e.getValue());
        }
        return t;
    }

    private static void loadCounts(CompoundTag t, Map<String, Integer> into) {
        // Unlike `loadFamilies`, every key in the tag is taken, whatever ore id string it holds.
        for (String key : t.m_128431_()) into.put(key, t.m_128451_(key));
    }

    private static ListTag saveKeyed(Map<Long, Integer> m) {
        // Each entry becomes `{K: long, V: int}`; for example, a centre key mapped to 12 is
        // written as `K` = key and `V` = 12.
        ListTag list = new ListTag();
        for (Map.Entry<Long, Integer> e : m.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128356_("K", e.getKey());
            c.m_128405_("V", e.getValue());
            list.add(c);
        }
        return list;
    }

    private static void loadKeyed(ListTag list, Map<Long, Integer> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            // A repeated key keeps the later value, and an element without `V` loads as 0.
            into.put(c.m_128454_("K"), c.m_128451_("V"));
        }
    }
}
