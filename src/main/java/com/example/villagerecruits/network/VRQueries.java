package com.example.villagerecruits.network;

import com.example.villagerecruits.armory.ArmorKit;
import com.example.villagerecruits.armory.ArmoryAccess;
import com.example.villagerecruits.armory.ArmoryDefaults;
import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.armory.ArmoryRoster;
import com.example.villagerecruits.armory.ArmorySlot;
import com.example.villagerecruits.armory.GearKey;
import com.example.villagerecruits.armory.GearSet;
import com.example.villagerecruits.armory.Loadout;
import com.example.villagerecruits.armory.TechRequirements;
import com.example.villagerecruits.armory.TroopClass;
import com.example.villagerecruits.armory.TroopKind;
import com.example.villagerecruits.armory.cost.ArmoryPricing;
import com.example.villagerecruits.armory.cost.ArmorySourcing;
import com.example.villagerecruits.armory.cost.ItemPrice;
import com.example.villagerecruits.battles.Battle;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.battles.BattleKind;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyData;
import com.example.villagerecruits.economy.PopulationCap;
import com.example.villagerecruits.economy.VillageEquipmentTiers;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogAccess;
import com.example.villagerecruits.fog.FogData;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.fog.VillageSighting;
import com.example.villagerecruits.intel.ScoutMissionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.technology.StarterTech;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.TechCosts;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.TechState;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Server-side answers for the client screens and the server's own questions about a village
 * centre: who the viewer is, the armory / research / overview / marker pages built from the
 * faction's state, and the centre queries (owner, capital, garrison size).
 */
public final class VRQueries {

    /** Most quotes one armory page carries (the codec's bound). */
    private static final int MAX_QUOTES = 512;
    /** Most village-made ids one armory page carries (the codec's bound). */
    private static final int MAX_SUPPLIED = 128;
    /** Most gear sets one armory page carries (the codec's bound). */
    private static final int MAX_GEAR = 256;

    private VRQueries() {}

    // ------------------------------------------------------------------ the viewer

    /** The viewer's faction id: the name of the player's scoreboard team, or null when in none. */
    public static String viewerId(ServerPlayer sp) {
        if (sp == null) return null;
        Team team = sp.m_5647_();
        return team == null ? null : team.m_5758_();
    }

    /** True when the player leads the Recruits faction of their own team. */
    public static boolean isTeamLeader(ServerPlayer sp) {
        String factionId = viewerId(sp);
        if (factionId == null) return false;
        RecruitsFaction rf = VillageEnlistment.recruitsFactionOf(factionId);
        if (rf == null) return false;
        UUID leader = rf.getTeamLeaderUUID();
        return leader != null && leader.equals(sp.m_20148_());
    }

    // ------------------------------------------------------------------ centre questions

    /** True when {@code center} is one of the faction's own village centres (by record or by claim). */
    public static boolean isOwnCenter(ServerLevel level, String factionId, BlockPos center) {
        if (factionId == null || center == null) return false;
        return factionId.equals(factionIdAtCenter(level, center));
    }

    /**
     * The faction owning the village centre at {@code center}: the claim's owner when a claim
     * centre is there (the owner after a conquest), else the faction whose recorded centre shares
     * the column. Null when no village is there.
     */
    public static String factionIdAtCenter(ServerLevel level, BlockPos center) {
        if (center == null) return null;
        if (level != null) {
            String byClaim = VillageClaimIntegration.getFactionIdAtClaimCenter(level, center);
            if (byClaim != null) return byClaim;
        }
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (sameColumn(c, center)) return f.id;
            }
        }
        return null;
    }

    /** True when {@code center} is the faction's main centre, its capital. */
    public static boolean isCapital(String factionId, BlockPos center) {
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        return f != null && sameColumn(f.center, center);
    }

    /**
     * The faction's recruits at a centre, loaded or not: the village group's roster, the loose
     * loaded recruits of the faction within the garrison radius, and the recruits owed to the
     * centre by the offline ledger but not yet spawned.
     */
    public static int countRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return 0;
        int count = garrison(level, factionId, center, false);
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f != null) count += f.getPendingRecruits(center);
        return count;
    }

    /** Only the faction's living recruits at the centre that are loaded right now. */
    public static int countLoadedRecruitsAtCenter(ServerLevel level, String factionId, BlockPos center) {
        if (level == null || factionId == null || center == null) return 0;
        return garrison(level, factionId, center, true);
    }

    /**
     * Counts the village group's members (every member, or only the loaded living ones) plus the
     * faction's loaded soldiers within the garrison radius not in the group. Workers and scouts
     * away on a mission are not garrison.
     */
    private static int garrison(ServerLevel level, String factionId, BlockPos center, boolean loadedOnly) {
        double radius = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        Set<UUID> seen = new HashSet<>();
        int count = 0;
        VillageNPCGroupManager.NPCGroup group =
                VillageNPCGroupManager.findVillageGroupNear(level, factionId, center, radius);
        if (group != null) {
            for (UUID id : group.members) {
                if (id == null || !seen.add(id)) continue;
                if (loadedOnly) {
                    Entity e = level.m_8791_(id);
                    if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_213877_()) continue;
                }
                count++;
            }
        }
        AABB box = new AABB(center).m_82400_(radius);
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class, box,
                e -> e.m_6084_() && !e.m_213877_() && !(e instanceof AbstractWorkerEntity))) {
            if (!factionId.equals(FactionTargeting.factionOf(r))) continue;
            if (ScoutMissionManager.isScoutParty(r)) continue;
            if (seen.add(r.m_20148_())) count++;
        }
        return count;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a != null && b != null && a.m_123341_() == b.m_123341_() && a.m_123343_() == b.m_123343_();
    }

    /** The viewer's relation to another faction, as a {@link Marker} REL_* byte. */
    private static byte relation(String viewerId, String otherId) {
        if (viewerId != null && viewerId.equals(otherId)) return Marker.REL_OWN;
        if (FactionTargeting.atWar(viewerId, otherId)) return Marker.REL_ENEMY;
        if (FactionTargeting.allied(viewerId, otherId)) return Marker.REL_ALLY;
        return Marker.REL_NEUTRAL;
    }

    /** The faction's village centres: recorded ones first, then the ones its claims hold, one per column. */
    private static List<BlockPos> centersOf(ServerLevel level, VillageFaction faction) {
        List<BlockPos> out = new ArrayList<>();
        if (faction == null) return out;
        List<BlockPos> all = new ArrayList<>(VillageFactionManager.getAllCentersOfFaction(faction));
        all.addAll(VillageClaimIntegration.getCentersForFaction(level, faction.id));
        for (BlockPos c : all) {
            if (c == null) continue;
            boolean dup = false;
            for (BlockPos k : out) if (sameColumn(k, c)) { dup = true; break; }
            if (!dup) out.add(c);
        }
        return out;
    }

    // ------------------------------------------------------------------ armory page

    /** The armory page for the viewer's faction: rank rows, gear sets, defaults, quotes and supplies. */
    public static S2CArmoryData buildArmory(ServerLevel level, ServerPlayer sp) {
        String factionId = viewerId(sp);
        VillageFaction faction = factionId == null ? null : VillageFactionManager.getFaction(factionId);
        boolean canEdit = isTeamLeader(sp);
        int bestTier = VillageEquipmentTiers.bestTierFor(faction);

        // Troops per rank, from the live roster.
        Map<TroopClass, Integer> troops = new LinkedHashMap<>();
        for (AbstractRecruitEntity r : ArmoryRoster.live(level, faction)) {
            troops.merge(TroopClass.of(level, r), 1, Integer::sum);
        }
        List<S2CArmoryData.Row> rows = new ArrayList<>();
        for (TroopClass rank : TroopClass.byPriority()) {
            Loadout l = ArmoryAccess.loadoutFor(faction, rank);
            rows.add(new S2CArmoryData.Row(rank.name(), l.weapon.name(), l.armorTierCap, l.shield.name(),
                    l.enchants.name(), troops.getOrDefault(rank, 0), l.effectiveTier(rank, bestTier)));
        }

        List<S2CArmoryData.Gear> gear = new ArrayList<>();
        if (faction != null) {
            for (Map.Entry<GearKey, GearSet> e : faction.gear.entrySet()) {
                if (gear.size() >= MAX_GEAR) break;
                GearSet set = e.getValue();
                List<S2CArmoryData.Kit> kits = new ArrayList<>();
                for (ArmorKit k : set.armor) kits.add(new S2CArmoryData.Kit(k.head, k.chest, k.legs, k.feet));
                gear.add(new S2CArmoryData.Gear(e.getKey().encode(), new ArrayList<>(set.main),
                        new ArrayList<>(set.sidearm), new ArrayList<>(set.offhand), kits));
            }
        }

        // The automatic outfit per kind and tier, as the gear screen shows it under blank slots.
        Map<String, Map<String, String>> defaults = new LinkedHashMap<>();
        for (TroopKind kind : TroopKind.values()) {
            for (int tier = GearKey.MIN_TIER; tier <= GearKey.MAX_TIER; tier++) {
                Map<String, String> slots = new LinkedHashMap<>();
                for (Map.Entry<ArmorySlot, String> s : ArmoryDefaults.forKey(kind, tier).entrySet()) {
                    slots.put(s.getKey().name(), s.getValue());
                }
                defaults.put(kind.name() + "|" + tier, slots);
            }
        }

        // Village-made items: those with a village process that the faction has the tech for.
        List<String> supplied = new ArrayList<>();
        for (String id : ArmorySourcing.convertibleItems()) {
            if (supplied.size() >= MAX_SUPPLIED) break;
            if (ArmoryIds.item(id) == null) continue;
            if (faction != null && !TechRequirements.isUnlocked(faction, id)) continue;
            supplied.add(id);
        }

        // Quotes for what the picker can offer: the viewer's inventory and the village-made items.
        Map<String, S2CArmoryData.Quote> quotes = new LinkedHashMap<>();
        if (ArmoryPricing.enabled()) {
            Set<String> ids = new LinkedHashSet<>();
            if (sp != null) {
                var inv = sp.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack stack = inv.m_8020_(i);
                    if (stack.m_41619_()) continue;
                    String id = ArmoryIds.idOf(stack);
                    if (id != null && !id.isEmpty()) ids.add(id);
                }
            }
            ids.addAll(supplied);
            for (String id : ids) {
                if (quotes.size() >= MAX_QUOTES) break;
                ItemPrice price = ArmoryPricing.priceOf(level, id);
                if (price.isRefused()) quotes.put(id, new S2CArmoryData.Quote(false, price.refusal()));
                else quotes.put(id, new S2CArmoryData.Quote(true, price.isFree() ? "free" : price.describe()));
            }
        }
        return new S2CArmoryData(rows, gear, defaults, quotes, supplied, bestTier, canEdit);
    }

    // ------------------------------------------------------------------ research page

    /** The research page of a faction: one row per offered technology, the running jobs and the stock. */
    public static S2CTechData buildTech(ServerLevel level, String factionId) {
        boolean enabled = TechAccess.treeEnabled();
        VillageFaction f = factionId == null ? null : VillageFactionManager.getFaction(factionId);
        if (f == null) {
            return new S2CTechData(enabled, List.of(), List.of(), 1,
                    "Your faction has no village yet.", Map.of(), false);
        }
        boolean starter = StarterTech.isAvailable(f);
        List<S2CTechData.Row> rows = new ArrayList<>();
        for (Technology t : TechAccess.offered()) {
            TechCosts.Price price = TechCosts.nextLevelPrice(f, t);
            rows.add(new S2CTechData.Row(t.key, TechState.level(f, t),
                    TechState.isDisabledByOwner(f, t), TechAccess.isDisabledByAdmin(t),
                    TechState.prerequisitesMet(f, t), TechCosts.canAfford(f, t),
                    price.materials().get(ResourceFamily.WOOD), price.materials().get(ResourceFamily.STONE),
                    price.materials().get(ResourceFamily.SAND), price.materials().get(ResourceFamily.WOOL),
                    price.ingots(), price.research(),
                    starter && StarterTech.isInPool(t)));
        }
        List<S2CTechData.Job> jobs = new ArrayList<>();
        for (int slot = 0; slot < TechState.MAX_SLOTS; slot++) {
            Technology running = TechState.researching(f, slot);
            if (running == null) continue;
            jobs.add(new S2CTechData.Job(slot, running.key, TechState.progress(f, slot),
                    TechState.required(f, slot), TechManager.ticksRemaining(f, slot)));
        }
        int toSecond = TechManager.villagersToSecondSlot(f);
        String hint = toSecond > 0
                ? toSecond + " more villager" + (toSecond == 1 ? "" : "s") + " unlock a second research slot."
                : "";
        return new S2CTechData(enabled, rows, jobs, TechManager.researchSlots(f), hint, stockOf(f), starter);
    }

    /** What the faction can spend: each material family, and the iron ingots research also costs. */
    private static Map<String, Integer> stockOf(VillageFaction f) {
        Map<String, Integer> stock = new LinkedHashMap<>();
        for (ResourceFamily family : ResourceFamily.values()) {
            stock.put(family.name(), VillageMaterialStock.spendable(f, family));
        }
        stock.put(TechCosts.INGOT_KEY, VillageEquipmentStock.spendable(f, TechCosts.INGOT_KEY));
        return stock;
    }

    // ------------------------------------------------------------------ overview page

    /** The war-room overview of the viewer's faction: its villages, its stock, its relations. */
    public static S2COverviewData buildOverview(ServerLevel level, String viewerId) {
        VillageFaction f = viewerId == null ? null : VillageFactionManager.getFaction(viewerId);
        List<S2COverviewData.Village> villages = new ArrayList<>();
        for (BlockPos c : centersOf(level, f)) {
            villages.add(new S2COverviewData.Village(c, isCapital(f.id, c),
                    countRecruitsAtCenter(level, f.id, c),
                    Math.max(0, VillagePopulationLedger.population(level, f, c)),
                    PopulationCap.effectiveCap(f, c)));
        }
        Map<String, Integer> stock = f == null ? Map.of() : stockOf(f);

        // Every other faction that holds a village, and where the viewer stands with it.
        List<S2COverviewData.Relation> relations = new ArrayList<>();
        if (viewerId != null) {
            Set<String> others = new LinkedHashSet<>(FogManager.allCenters(level).values());
            for (VillageFaction other : VillageFactionManager.getAllFactions()) {
                if (other != null && other.id != null) others.add(other.id);
            }
            for (String id : others) {
                if (id == null || id.equals(viewerId)) continue;
                relations.add(new S2COverviewData.Relation(id, relation(viewerId, id)));
            }
        }
        return new S2COverviewData(viewerId, villages, stock, relations);
    }

    // ------------------------------------------------------------------ map markers

    /**
     * The map markers the player may see. With fog on, the viewer's own and allied villages are
     * live, a village in sight is live, one seen before shows its last-seen values as stale, and
     * one never seen is left out. Battles and convoys are shown when fog is off, when the viewer's
     * side is in them, or when they are within the discovery radius of the player.
     */
    public static S2CMarkerData buildMarkers(ServerLevel level, ServerPlayer sp) {
        String viewer = viewerId(sp);
        boolean fog = FogAccess.enabled();
        long now = level.m_46467_();
        UUID playerId = sp.m_20148_();

        List<Marker> markers = new ArrayList<>();
        for (Map.Entry<BlockPos, String> e : FogManager.allCenters(level).entrySet()) {
            BlockPos center = e.getKey();
            String owner = e.getValue();
            byte rel = relation(viewer, owner);
            long key = VillageFaction.centerKey(center);
            VillageSighting seen = fog ? FogData.sighting(playerId, key) : null;
            if (!fog || FogAccess.alwaysVisible(viewer, owner) || FogAccess.isFresh(level, seen)) {
                markers.add(new Marker(center, owner, countRecruitsAtCenter(level, owner, center), rel,
                        isCapital(owner, center)));
            } else if (seen != null) {
                // Last-seen values, frozen; the owner then may differ from the owner now.
                markers.add(new Marker(center, seen.factionId, seen.recruitCount, relation(viewer, seen.factionId),
                        seen.capital, true, secondsSince(now, seen.lastSeen)));
            } else if (FogData.isGrandfathered(key)) {
                // Known since before fog was on: its place is known, its garrison is not.
                markers.add(new Marker(center, owner, 0, rel, isCapital(owner, center), true,
                        secondsSince(now, 0L)));
            }
        }

        double discovery = VRConfig.COMMON.FOG_DISCOVERY_RADIUS.get();
        double discoverySq = discovery * discovery;
        BlockPos at = sp.m_20183_();

        List<Marker.BattleMarker> battles = new ArrayList<>();
        int routBelow = VRConfig.COMMON.BATTLE_GLOW_BELOW.get();
        for (Battle b : new ArrayList<>(BattleData.ACTIVE)) {
            if (b == null || b.isOver() || b.site == null) continue;
            boolean visible = !fog || FogAccess.alwaysVisible(viewer, b.attackerFactionId)
                    || FogAccess.alwaysVisible(viewer, b.defenderFactionId)
                    || b.site.m_123331_(at) <= discoverySq;
            if (!visible) continue;
            battles.add(new Marker.BattleMarker(b.site, b.attackerFactionId, b.defenderFactionId,
                    b.kind == BattleKind.BATTLEFIELD, b.attackersAlive, b.defendersAlive,
                    b.attackerStart, b.defenderStart,
                    b.attackersRouted(routBelow), b.defendersRouted(routBelow),
                    armourNear(level, b.site)));
        }

        List<Marker.ConvoyMarker> convoys = new ArrayList<>();
        for (Convoy c : new ArrayList<>(ConvoyData.ACTIVE)) {
            if (c == null || !c.travelling() || c.pos == null) continue;
            boolean escorted = playerId.equals(c.escortPlayer);
            boolean visible = !fog || escorted || FogAccess.alwaysVisible(viewer, c.ownerFactionId)
                    || c.pos.m_123331_(at) <= discoverySq;
            if (!visible) continue;
            convoys.add(new Marker.ConvoyMarker(c.pos, c.ownerFactionId, c.destFactionId, c.destination,
                    ConvoyCargo.describe(c.cargo), c.escortIds.size(), (int) Math.round(c.progress() * 100.0),
                    relation(viewer, c.ownerFactionId), viewer != null && viewer.equals(c.ownerFactionId),
                    escorted));
        }
        return new S2CMarkerData(markers, battles, convoys);
    }

    private static int secondsSince(long now, long then) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (now - then) / 20L));
    }

    /** Is a tank on the field: within twice the deploy distance of the battle site, as the battle glow reaches. */
    private static boolean armourNear(ServerLevel level, BlockPos site) {
        double reach = VRConfig.COMMON.TANK_DEPLOY_DISTANCE.get() * 2.0;
        return !level.m_6443_(Entity.class, new AABB(site).m_82400_(reach), TankBridge::isTank).isEmpty();
    }
}
