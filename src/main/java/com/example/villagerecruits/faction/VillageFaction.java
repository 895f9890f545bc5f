package com.example.villagerecruits.faction;

import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.FactionEvents;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Mutable per-village state, keyed by id. Per-center maps use centerKey, so their entries belong
 * to a center's chunk, not its exact position.
 */
public class VillageFaction {
    public final String id;
    public final Set<UUID> recruits = new HashSet<>();
    public int workers  = 0;
    public int buildOffset = -1;
    /** Whether the road pass has run for this faction. */
    public boolean roadsGenerated = false;
    public int autoFixOffset = -1;
    public long lastAutoFix = 0;
    public int economyPoints = 0;
    public int expansionPoints = 0;
    public int constructionPoints = 0;
    public int charcoalPending = 0;
    public int charcoalReadyIn = 0;
    // Material economy: stockpiles per resource family.
    public final EnumMap<ResourceFamily, Integer> materials = new EnumMap<>(ResourceFamily.class);
    public final java.util.Map<String, Integer> oreCounts = new java.util.HashMap<>();
    public final EnumMap<ResourceFamily, Integer> pendingMaterials = new EnumMap<>(ResourceFamily.class);
    public final EnumMap<ResourceFamily, Integer> materialDebt = new EnumMap<>(ResourceFamily.class);
    /** Per-center physical stock of {@link #materials}, keyed by {@link #centerKey}. */
    public final java.util.Map<Long, EnumMap<ResourceFamily, Integer>> physicalByCenter = new java.util.HashMap<>();
    public final java.util.Map<String, Integer> pendingOreCounts = new java.util.HashMap<>();
    public final java.util.Map<String, Integer> oreDebt = new java.util.HashMap<>();
    /** Per-center physical stock of {@link #oreCounts}, keyed by {@link #centerKey}. */
    public final java.util.Map<Long, java.util.Map<String, Integer>> physicalOreByCenter = new java.util.HashMap<>();

    // Construction + multi-center
    public int economyOffset = -1;
    public List<BlockPos> additionalCenters = new ArrayList<BlockPos>();

    /**
     * Adds an additional center if no existing center shares its column (x/z). Returns true
     * when added.
     */
    public boolean addCenterIfAbsent(BlockPos pos) {
        if (pos == null) return false;
        // Only x and z are compared, so a center directly above or below an existing one is
        // refused. A null main center never matches.
        if (sameColumn(pos, this.center)) return false;
        // Unique columns do not mean unique chunks: two centers in one chunk are both added yet
        // share every centerKey entry.
        for (BlockPos c : this.additionalCenters) if (sameColumn(c, pos)) return false;
        this.additionalCenters.add(pos);
        return true;
    }

    /**
     * Drops null additional centers, those sharing the main center's x/z column, and
     * duplicates sharing one column. Returns the number removed.
     */
    public int dedupeCenters() {
        if (this.additionalCenters.isEmpty()) return 0;
        List<BlockPos> kept = new ArrayList<BlockPos>(this.additionalCenters.size());
        // The first center of each column is kept; later ones in the same column are dropped.
        for (BlockPos c : this.additionalCenters) {
            if (c == null) continue;
            if (sameColumn(c, this.center)) continue;
            boolean dup = false;
            for (BlockPos k : kept) if (sameColumn(k, c)) { dup = true; break; }
            if (!dup) kept.add(c);
        }
        int removed = this.additionalCenters.size() - kept.size();
        // The list is replaced only when something was removed. A reference held to the old list
        // keeps the old contents.
        if (removed > 0) this.additionalCenters = kept;
        return removed;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }

    public boolean centerLocked = false;

    public int currentPopulationCap = -1; // -1 = not yet computed

    // Per-center population caps keyed by centerKey.
    public final java.util.Map<Long, Integer> centerPopulationCaps = new java.util.HashMap<>();

    /** Key packing the chunk x/z of the center. */
    public static long centerKey(BlockPos c) {
        // Chunk x fills the high 32 bits and chunk z the low 32; the mask keeps a negative z from
        // sign-extending over x. Block (-20, y, 35) is chunk (-2, 2), giving 0xFFFFFFFE00000002. Y
        // is ignored.
        return ((long) (c.m_123341_() >> 4) << 32) | ((c.m_123343_() >> 4) & 0xFFFFFFFFL);
    }

    // Per-center villager counts keyed by centerKey.
    public final java.util.Map<Long, Integer> centerVillagerLedger = new java.util.HashMap<>();

    // Per-center counts of recruits not yet joined, keyed by centerKey.
    public final java.util.Map<Long, Integer> centerPendingRecruits = new java.util.HashMap<>();

    /** Ledger population for {@code c}; -1 when no entry. */
    public int getLedgerPop(BlockPos c) {
        // -1 means no entry; stored values are never negative, so it cannot be mistaken for a real
        // count.
        return c == null ? -1 : this.centerVillagerLedger.getOrDefault(centerKey(c), -1);
    }

    public void setLedgerPop(BlockPos c, int pop) {
        // Negative counts are clamped to 0.
        if (c != null) this.centerVillagerLedger.put(centerKey(c), Math.max(0, pop));
    }

    /** Pending recruits for {@code c}, never negative. */
    public int getPendingRecruits(BlockPos c) {
        return c == null ? 0 : Math.max(0, this.centerPendingRecruits.getOrDefault(centerKey(c), 0));
    }

    public void setPendingRecruits(BlockPos c, int n) {
        if (c == null) return;
        // Zero or negative removes the entry, so the map holds only positive counts.
        if (n <= 0) this.centerPendingRecruits.remove(centerKey(c));
        else this.centerPendingRecruits.put(centerKey(c), n);
    }

    // Per-center bed counts keyed by centerKey.
    public final java.util.Map<Long, Integer> centerBedLedger = new java.util.HashMap<>();

    public int getBedLedger(BlockPos c) {
        return c == null ? -1 : this.centerBedLedger.getOrDefault(centerKey(c), -1);
    }

    public void setBedLedger(BlockPos c, int beds) {
        if (c != null) this.centerBedLedger.put(centerKey(c), Math.max(0, beds));
    }

    /** Stored cap for {@code center}; -1 when none. */
    public int getCenterCap(BlockPos center) {
        return center == null ? -1 : this.centerPopulationCaps.getOrDefault(centerKey(center), -1);
    }

    public void setCenterCap(BlockPos center, int cap) {
        // Stored as given without clamping, unlike the ledgers; a stored -1 reads back the same as
        // no entry.
        if (center != null) this.centerPopulationCaps.put(centerKey(center), cap);
    }

    // Special-faction state.
    public String specialType = null;
    public String specialName = null;
    public final EnumMap<Technology, Integer> techLevels = new EnumMap<Technology, Integer>(Technology.class);
    /** Technologies switched off for this faction. */
    public final EnumSet<Technology> techDisabled = EnumSet.noneOf(Technology.class);
    public Technology researchingTech = null;
    public int researchProgress = 0;
    // Second research slot.
    public Technology researchingTech2 = null;
    public int researchProgress2 = 0;
    public String starterTech = null;

    public long armourSeenAt = 0L;

    public long warOutcomeAt = 0L;
    /** True when the pending war outcome was a win. */
    public boolean warOutcomeWin = false;
    /** The center the war outcome belongs to. */
    public BlockPos warOutcomeCenter = null;

    // Per-troop-class loadouts and gear sets.
    public final EnumMap<TroopClass, Loadout> loadouts = new EnumMap<TroopClass, Loadout>(TroopClass.class);
    /**
     * Insertion order is kept, so iteration follows the order in which gear sets were added.
     */
    public final java.util.Map<GearKey, GearSet> gear = new java.util.LinkedHashMap<GearKey, GearSet>();

    public BlockPos rootBed = null;
    public BlockPos center = null;

    // Army/FakePlayer integration
    public UUID armyGroupUUID  = null;
    public UUID fakePlayerUUID = null;

    public VillageFaction(String id) {
        this.id = id;
    }

    public void addRecruit(UUID uuid) {
        this.recruits.add(uuid);
    }

    public void removeRecruit(UUID uuid) {
        this.recruits.remove(uuid);
    }

    public boolean hasRecruits() {
        return !this.recruits.isEmpty();
    }

    /**
     * Looks at recruits only, the same as !hasRecruits(); centers, claim and registry are checked
     * by isCompletelyEmpty.
     */
    public boolean isEmpty() {
        return this.recruits.isEmpty();
    }

    public void addPoints(int amount) {
        this.economyPoints += amount;
    }

    /** Deducts {@code amount} when affordable; returns false and changes nothing otherwise. */
    public boolean spendPoints(int amount) {
        // Spending the whole balance is allowed and leaves 0.
        if (this.economyPoints < amount) return false;
        this.economyPoints -= amount;
        return true;
    }

    public int getPoints() {
        return this.economyPoints;
    }

    public void setWorkers(int count) {
        this.workers = count;
    }

    public int getWorkers() {
        return this.workers;
    }

    public boolean hasArmy() {
        return this.armyGroupUUID != null;
    }

    @Override
    public String toString() {
        return "VillageFaction{id='" + this.id + "', recruits=" + this.recruits.size()
                + ", workers=" + this.workers + ", economyPoints=" + this.economyPoints
                + ", expansionPoints=" + this.expansionPoints
                + ", center=" + this.center + ", centerLocked=" + this.centerLocked
                + ", rootBed=" + this.rootBed
                + ", armyGroupUUID=" + this.armyGroupUUID + ", fakePlayerUUID=" + this.fakePlayerUUID + "}";
    }

    /**
     * True when the faction has no center, no additional centers, no recruits, no claim and
     * no registered recruitsFaction.
     */
    public boolean isCompletelyEmpty(net.minecraft.server.level.ServerLevel level) {
        // 1. Core Architecture: Does the village have a center?
        if (this.center != null) return false;

        // 2. Architecture: Does it have additional centers?
        if (this.additionalCenters != null && !this.additionalCenters.isEmpty()) return false;

        // 3. Population: Does it have surviving recruits?
        if (!this.recruits.isEmpty()) return false;

        // 4. Territory Logic: Does it still hold a claim?
        if (VillageClaimIntegration.hasClaim(level, this.id)) return false;

        // 5. Engine Registry: Is the faction still registered in the backend?
        if (FactionEvents.recruitsFactionManager.getFactionByStringID(this.id) != null) return false;

        // Nothing left of the faction.
        return true;
    }
}
