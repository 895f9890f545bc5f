/*
 * Holds the server's war state in static collections: active and pending battles, per-pair
 * cooldowns, siege blocks, siege authorizations and troops ordered for sieges. Queries are linear
 * scans over ACTIVE and PENDING, and every mutator that changes persisted state calls markDirty so
 * the save side can poll consumeDirty. save and load turn all of it into and out of one
 * CompoundTag, and load replaces whatever was in memory. ensureLoaded fetches BattleSaveData once
 * until reset clears the loaded flag.
 */
package com.example.villagerecruits.battles;

import com.example.villagerecruits.data.BattleSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * In-memory war state. Pure data plus linear lookups over small lists,
 * persisted through {@link BattleSaveData}.
 */
public final class BattleData {

    /**
     * Static-only holder; no instances.
     */
    private BattleData() {}

    /** Persistent-data flag marking battle combatants. */
    public static final String TAG_BATTLE = "VR_Battle";

    /** attacker|defender → cooldown expiry tick. */
    private static final Map<String, Long> COOLDOWN = new HashMap<>();
    /** Blocked sieges (attacker|center key → expiry tick) — expired entries ignored. */
    private static final Map<String, Long> SIEGE_BLOCK = new HashMap<>();
    /** Player-authorized sieges (attacker|center key → expiry tick). */
    private static final Map<String, Long> SIEGE_AUTH = new HashMap<>();

    /**
     * May still hold battles whose state is no longer FIGHTING; queries skip those with isOver and
     * save drops them.
     */
    public static final List<Battle> ACTIVE = new ArrayList<>();
    /**
     * Any entry here counts as engagement for both of its factions until it is removed.
     */
    public static final List<PendingBattle> PENDING = new ArrayList<>();

    /**
     * True if the faction is attacker or defender in an unfinished active battle, or takes part in
     * any pending battle; finished battles left in ACTIVE do not count.
     */
    public static boolean isEngaged(String factionId) {
        for (Battle battle : ACTIVE) {
            if (!battle.isOver() && inWarWithRole(battle, factionId)) {
                return true;
            }
        }
        for (PendingBattle pending : PENDING) {
            if (pending.involves(factionId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inWarWithRole(Battle battle, String factionId) {
        return battle.attackerFactionId.equals(factionId) || battle.defenderFactionId.equals(factionId);
    }

    /**
     * Returns the first battle in ACTIVE that lists the id on either side, finished or not, or
     * null when none does.
     */
    public static Battle battleOf(UUID recruitId) {
        for (Battle battle : ACTIVE) {
            if (battle.attackers.contains(recruitId) || battle.defenders.contains(recruitId)) {
                return battle;
            }
        }
        return null;
    }

    /**
     * Troops the faction currently has alive in running battles on behalf of the
     * settlement at {@code center}.
     */
    public static int troopsAwayFrom(String factionId, BlockPos center) {
        // A missing faction or settlement has no troops away, so callers get 0 instead of an
        // exception.
        if (factionId == null || center == null) {
            return 0;
        }
        // Settlements are matched by equal centerKey values, not by BlockPos equality.
        long key = com.example.villagerecruits.faction.VillageFaction.centerKey(center);
        int n = 0;
        for (Battle b : ACTIVE) {
            if (b.isOver()) {
                continue;
            }
            // Both roles are checked separately, so one faction's troops from the same settlement
            // add up across battles: 5 alive attacking elsewhere plus 3 alive defending gives 8.
            if (factionId.equals(b.attackerFactionId) && b.attackerCenter != null
                    && com.example.villagerecruits.faction.VillageFaction.centerKey(b.attackerCenter) == key) {
                // Clamps a negative live count to 0 so it cannot reduce the total.
                n += Math.max(0, b.attackersAlive);
            }
            if (factionId.equals(b.defenderFactionId) && b.defenderCenter != null
                    && com.example.villagerecruits.faction.VillageFaction.centerKey(b.defenderCenter) == key) {
                n += Math.max(0, b.defendersAlive);
            }
        }
        return n;
    }

    /**
     * Record a combatant as fallen in its battle and flag the data for saving.
     */
    public static void noteFallen(UUID recruitId) {
        // Set.add returns false for an id already recorded, so a repeated leave event does not
        // mark the data dirty; live counts are not changed here, only the fallen set.
        Battle battle = battleOf(recruitId);
        if (battle != null && battle.fallen.add(recruitId)) {
            markDirty();
        }
    }

    /**
     * Ordered key, so A attacking B and B attacking A have separate cooldowns.
     */
    private static String pair(String attacker, String defender) {
        return attacker + "|" + defender;
    }

    /**
     * Expiry is exclusive: with until 1000, tick 999 is on cooldown and tick 1000 is not. Expired
     * entries stay in the map.
     */
    public static boolean onCooldown(String attacker, String defender, long now) {
        Long until = COOLDOWN.get(pair(attacker, defender));
        return until != null && now < until;
    }

    /**
     * Overwrites any earlier expiry, so this can shorten a cooldown, unlike authorizeSiege.
     */
    public static void setCooldown(String attacker, String defender, long until) {
        COOLDOWN.put(pair(attacker, defender), until);
        markDirty();
    }

    public static boolean siegeBlocked(String attacker, BlockPos defenderCenter, long now) {
        Long until = SIEGE_BLOCK.get(siegeKey(attacker, defenderCenter));
        return until != null && now < until;
    }

    public static void blockSiege(String attacker, BlockPos defenderCenter, long until) {
        SIEGE_BLOCK.put(siegeKey(attacker, defenderCenter), until);
        markDirty();
    }

    /**
     * Combines the attacker id with the defender settlement's centerKey, so each attacker and
     * target settlement has its own slot in the siege maps.
     */
    private static String siegeKey(String attacker, BlockPos defenderCenter) {
        return attacker + "|" + com.example.villagerecruits.faction.VillageFaction.centerKey(defenderCenter);
    }

    /** Troops ordered for a siege (attacker|center key → troops). Persisted until taken. */
    private static final Map<String, Integer> ORDERED_TROOPS = new HashMap<>();
    /**
     * Null arguments and non-positive counts are ignored; a new order replaces the previous one
     * for the same attacker and settlement.
     */
    public static void rememberOrderedTroops(String attacker, BlockPos defenderCenter, int troops) {
        if (attacker == null || defenderCenter == null || troops <= 0) return;
        ORDERED_TROOPS.put(siegeKey(attacker, defenderCenter), troops);
        markDirty();
    }
    /** Pop the ordered troops for this engagement, or 0 if unordered. */
    public static int takeOrderedTroops(String attacker, BlockPos defenderCenter) {
        // One-shot read: remove clears the order, and the data is marked dirty only when something
        // was actually removed.
        if (attacker == null || defenderCenter == null) return 0;
        Integer n = ORDERED_TROOPS.remove(siegeKey(attacker, defenderCenter));
        if (n != null) markDirty();
        return n == null ? 0 : n;
    }

    // --- Player-authorized sieges ---

    public static boolean siegeAuthorized(String attacker, BlockPos defenderCenter, long now) {
        // Uses the same exclusive expiry as onCooldown.
        if (attacker == null || defenderCenter == null) return false;
        Long until = SIEGE_AUTH.get(siegeKey(attacker, defenderCenter));
        return until != null && now < until;
    }

    public static void authorizeSiege(String attacker, BlockPos defenderCenter, long until) {
        if (attacker == null || defenderCenter == null) return;
        // Never shorten an existing authorization.
        String key = siegeKey(attacker, defenderCenter);
        Long prev = SIEGE_AUTH.get(key);
        // With a stored expiry of 500, a request for 400 is ignored and one for 600 replaces it.
        if (prev == null || prev < until) {
            SIEGE_AUTH.put(key, until);
            markDirty();
        }
    }

    /** Drops expired authorizations and lists the rest as {"key -> secondsLeft"}. */
    public static List<String> authSummary(long now) {
        List<String> out = new ArrayList<>();
        // Uses <= so an entry expiring exactly now is dropped, matching siegeAuthorized treating
        // it as expired. This removal does not call markDirty.
        SIEGE_AUTH.entrySet().removeIf(e -> e.getValue() <= now);
        for (Map.Entry<String, Long> e : SIEGE_AUTH.entrySet()) {
            // Ticks are turned into seconds at 20 per second with integer division: until 1250 at
            // now 1000 gives 250 / 20 = 12s.
            out.add(e.getKey() + " -> " + ((e.getValue() - now) / 20L) + "s");
        }
        return out;
    }

    public static long siegeAuthRemaining(String attacker, BlockPos defenderCenter, long now) {
        if (attacker == null || defenderCenter == null) return 0;
        Long until = SIEGE_AUTH.get(siegeKey(attacker, defenderCenter));
        // Result is in ticks, not seconds, and never negative.
        return until == null ? 0 : Math.max(0, until - now);
    }

    public static void reset() {
        ACTIVE.clear();
        PENDING.clear();
        COOLDOWN.clear();
        SIEGE_BLOCK.clear();
        SIEGE_AUTH.clear();
        ORDERED_TROOPS.clear();
        dirty = false;
        // Clearing loaded lets the next ensureLoaded fetch the saved data again.
        loaded = false;
    }

    // --- Persistence --------------------------------------------------------

    private static boolean dirty;
    private static boolean loaded;

    /** Flag that the battle data changed and saved-data is stale. */
    public static void markDirty() {
        // Only sets the flag; nothing is written until the save side sees consumeDirty return
        // true.
        dirty = true;
    }

    /** Returns whether the data was dirty and clears the flag. */
    public static boolean consumeDirty() {
        // Read and clear together, so each change is reported once.
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** Load the saved data once until the next reset. */
    public static void ensureLoaded(ServerLevel level) {
        if (loaded || level == null) {
            return;
        }
        loaded = true; // set first so a re-entrant call can't load again
        BattleSaveData.get(level);
    }

    public static void save(CompoundTag tag) {
        net.minecraft.nbt.ListTag battles = new net.minecraft.nbt.ListTag();
        for (Battle battle : ACTIVE) {
            // Finished battles are not written, so they disappear after a save and reload.
            if (battle == null || battle.isOver()) {
                continue;
            }
            battles.add(writeBattle(battle));
        }
        tag.m_128365_("Battles", battles);

        net.minecraft.nbt.ListTag pending = new net.minecraft.nbt.ListTag();
        for (PendingBattle pb : PENDING) {
            if (pb == null) {
                continue;
            }
            CompoundTag t = new CompoundTag();
            // Pending entries use the same field keys as battles; null positions are left out by
            // putPos.
            t.m_128359_("Kind", pb.kind.name());
            t.m_128359_("Att", pb.attackerFactionId);
            t.m_128359_("Def", pb.defenderFactionId);
            putPos(t, "AttC", pb.attackerCenter);
            putPos(t, "DefC", pb.defenderCenter);
            putPos(t, "Site", pb.site);
            t.m_128356_("Ready", pb.readyAt);
            t.m_128356_("GiveUp", pb.giveUpAt);
            pending.add(t);
        }
        tag.m_128365_("Pending", pending);

        putLongMap(tag, "Cooldown", COOLDOWN);
        putLongMap(tag, "SiegeBlock", SIEGE_BLOCK);
        putLongMap(tag, "SiegeAuth", SIEGE_AUTH);
        CompoundTag orders = new CompoundTag();
        for (Map.Entry<String, Integer> e : ORDERED_TROOPS.entrySet()) {
            orders.m_128405_(e.getKey(), e.getValue());
        }
        tag.m_128365_("Ordered", orders);
    }

    public static void load(CompoundTag tag) {
        // Clears first so nothing from a previous world survives; the dirty flag is left as it is.
        ACTIVE.clear();
        PENDING.clear();
        COOLDOWN.clear();
        SIEGE_BLOCK.clear();
        SIEGE_AUTH.clear();
        ORDERED_TROOPS.clear();

        // 10 = compound tag type
        net.minecraft.nbt.ListTag battles = tag.m_128437_("Battles", 10);
        for (int i = 0; i < battles.size(); i++) {
            // readBattle returns null for a malformed entry, which is skipped while the rest still
            // load.
            Battle battle = readBattle(battles.m_128728_(i));
            if (battle != null) {
                ACTIVE.add(battle);
            }
        }
        net.minecraft.nbt.ListTag pending = tag.m_128437_("Pending", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag t = pending.m_128728_(i);
            // An unknown Kind name makes valueOf throw, and only that pending entry is skipped.
            try {
                PENDING.add(new PendingBattle(
                        BattleKind.valueOf(t.m_128461_("Kind")),
                        t.m_128461_("Att"), getPos(t, "AttC"),
                        t.m_128461_("Def"), getPos(t, "DefC"), getPos(t, "Site"),
                        t.m_128454_("Ready"), t.m_128454_("GiveUp")));
            } catch (Throwable ignored) {
                // skip a bad pending entry
            }
        }
        getLongMap(tag, "Cooldown", COOLDOWN);
        getLongMap(tag, "SiegeBlock", SIEGE_BLOCK);
        getLongMap(tag, "SiegeAuth", SIEGE_AUTH);
        CompoundTag orders = tag.m_128469_("Ordered");
        // Each key in the Ordered compound is a siegeKey string mapped to its troop count.
        for (String k : orders.m_128431_()) {
            ORDERED_TROOPS.put(k, orders.m_128451_(k));
        }
    }

    private static CompoundTag writeBattle(Battle b) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("Id", b.id);
        t.m_128359_("Kind", b.kind.name());
        t.m_128359_("Att", b.attackerFactionId);
        t.m_128359_("Def", b.defenderFactionId);
        putPos(t, "Site", b.site);
        putPos(t, "AttC", b.attackerCenter);
        putPos(t, "DefC", b.defenderCenter);
        t.m_128356_("Started", b.startedAt);
        t.m_128356_("Deadline", b.deadline);
        t.m_128405_("AttStart", b.attackerStart);
        t.m_128405_("DefStart", b.defenderStart);
        t.m_128365_("Attackers", uuids(b.attackers));
        t.m_128365_("Defenders", uuids(b.defenders));
        // The fallen set is copied into a list because uuids takes a List.
        t.m_128365_("Fallen", uuids(new java.util.ArrayList<>(b.fallen)));
        return t;
    }

    private static Battle readBattle(CompoundTag t) {
        // Any exception while reading drops the whole battle rather than loading it half filled.
        try {
            Battle b = new Battle(
                    t.m_128342_("Id"), BattleKind.valueOf(t.m_128461_("Kind")),
                    t.m_128461_("Att"), t.m_128461_("Def"),
                    getPos(t, "Site"), getPos(t, "AttC"), getPos(t, "DefC"),
                    t.m_128454_("Started"), t.m_128454_("Deadline"));
            // Live counts and state are not stored; state stays at its FIGHTING default, which
            // fits save writing only unfinished battles.
            b.attackerStart = t.m_128451_("AttStart");
            b.defenderStart = t.m_128451_("DefStart");
            readUuids(t, "Attackers", b.attackers);
            readUuids(t, "Defenders", b.defenders);
            java.util.List<UUID> fallen = new java.util.ArrayList<>();
            readUuids(t, "Fallen", fallen);
            b.fallen.addAll(fallen);
            // Live count is side size minus that side's fallen ids: 10 attackers with 3 in fallen
            // gives 7; fallen ids from the other side are not counted.
            b.attackersAlive = Math.max(0, b.attackers.size() - countIn(b.fallen, b.attackers));
            b.defendersAlive = Math.max(0, b.defenders.size() - countIn(b.fallen, b.defenders));
            return b;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Counts only ids on the given side that appear in the fallen set.
     */
    private static int countIn(java.util.Set<UUID> fallen, java.util.List<UUID> side) {
        int n = 0;
        for (UUID u : side) {
            if (fallen.contains(u)) n++;
        }
        return n;
    }

    private static net.minecraft.nbt.ListTag uuids(java.util.List<UUID> ids) {
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        for (UUID u : ids) {
            CompoundTag t = new CompoundTag();
            // Each id is wrapped in its own compound under U so the list holds compounds, which
            // readUuids reads back with type 10.
            t.m_128362_("U", u);
            out.add(t);
        }
        return out;
    }

    private static void readUuids(CompoundTag t, String key, java.util.List<UUID> into) {
        net.minecraft.nbt.ListTag l = t.m_128437_(key, 10);
        for (int i = 0; i < l.size(); i++) {
            into.add(l.m_128728_(i).m_128342_("U"));
        }
    }

    private static void putPos(CompoundTag t, String key, BlockPos pos) {
        // A null position writes no key, and getPos returns null when the key is absent, so null
        // survives the round trip.
        if (pos != null) {
            t.m_128356_(key, pos.m_121878_());
        }
    }

    private static BlockPos getPos(CompoundTag t, String key) {
        return t.m_128441_(key) ? BlockPos.m_122022_(t.m_128454_(key)) : null;
    }

    private static void putLongMap(CompoundTag tag, String key, Map<String, Long> map) {
        // Each map entry becomes a key of a nested compound under the given name; getLongMap reads
        // the keys back into the target map.
        CompoundTag t = new CompoundTag();
        for (Map.Entry<String, Long> e : map.entrySet()) {
            t.m_128356_(e.getKey(), e.getValue());
        }
        tag.m_128365_(key, t);
    }

    private static void getLongMap(CompoundTag tag, String key, Map<String, Long> into) {
        CompoundTag t = tag.m_128469_(key);
        for (String k : t.m_128431_()) {
            into.put(k, t.m_128454_(k));
        }
    }
}
