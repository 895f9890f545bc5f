package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ContractSaveData;
import com.example.villagerecruits.faction.VillageEnlistment;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player standing with each village faction, kept as nested maps keyed
 * player → faction.
 *
 * <p>Points added with a {@link RepReason} are summed per reason in
 * {@link #LEDGER}, so the standing can be explained, not just shown.
 *
 * <p>Negative standing only has effect through the join and hostility
 * guards, both gated by the hostility config switch.
 */
public final class FactionReputation {

    private FactionReputation() {}

    /** player → (factionId → points). Absent = 0. */
    public static final Map<UUID, Map<String, Integer>> REP = new HashMap<>();

    /** player → (factionId → reason → summed points). The "why" of the number. */
    public static final Map<UUID, Map<String, Map<RepReason, Integer>>> LEDGER = new HashMap<>();

    // ─── Queries ────────────────────────────────────────────────────────────

    /** Current standing of {@code playerId} with {@code factionId}; 0 = neutral. */
    public static int get(UUID playerId, String factionId) {
        if (playerId == null || factionId == null || factionId.isEmpty()) return 0;
        Map<String, Integer> mine = REP.get(playerId);
        if (mine == null) return 0;
        Integer v = mine.get(factionId);
        return v == null ? 0 : v;
    }

    /** Convenience: standing as a named tier. */
    public static ReputationTier tier(UUID playerId, String factionId) {
        return ReputationTier.of(get(playerId, factionId));
    }

    /** All of a player's standings (faction id → points). Read-only copy. */
    public static Map<String, Integer> allFor(UUID playerId) {
        Map<String, Integer> mine = REP.get(playerId);
        return mine == null ? Map.of() : Map.copyOf(mine);
    }

    /** The reason breakdown behind a standing. Never null. */
    public static Map<RepReason, Integer> ledgerFor(UUID playerId, String factionId) {
        if (playerId == null || factionId == null) return Map.of();
        Map<String, Map<RepReason, Integer>> mine = LEDGER.get(playerId);
        if (mine == null) return Map.of();
        Map<RepReason, Integer> byReason = mine.get(factionId);
        // This hands back the stored map itself rather than a copy (unlike allFor), so anything
        // written through it changes the ledger.
        return byReason == null ? Map.of() : byReason;
    }

    // ─── Mutation ───────────────────────────────────────────────────────────

    /**
     * Adds {@code delta} points (clamped to the configured range), records the
     * reason in the ledger when one is given, marks the save dirty, and
     * announces a tier change. Returns the current standing unchanged for a
     * delta of 0 or missing ids. Returns the new standing.
     */
    public static int add(ServerLevel level, UUID playerId, String factionId, int delta, RepReason reason) {
        // An empty faction id or a zero delta changes nothing: no ledger entry, no dirty flag, no
        // announcement.
        if (playerId == null || factionId == null || factionId.isEmpty() || delta == 0) {
            return get(playerId, factionId);
        }
        ContractData.ensureLoaded(level);
        int min = VRConfig.COMMON.REPUTATION_MIN.get();
        int max = VRConfig.COMMON.REPUTATION_MAX.get();
        int before = get(playerId, factionId);
        // Worked example with a maximum of 100: a standing of 95 plus a delta of 10 is stored as
        // 100, and a further +10 leaves it at 100.
        int after = Math.max(min, Math.min(max, before + delta));

        // The ledger takes the full, unclamped delta, and it does so before the clamp check. A
        // gain made while already at the cap is still recorded, so ledger totals can differ from
        // the standing.
        if (reason != null) {
            LEDGER.computeIfAbsent(playerId, k -> new HashMap<>())
                    .computeIfAbsent(factionId, k -> new EnumMap<>(RepReason.class))
                    .merge(reason, delta, Integer::sum);
            markDirty(level);
        }
        // Returning here skips the tier announcement and the bounty hook, because neither listens
        // for unchanged standings.
        if (after == before) return before;  // already at the clamp — nothing to store

        REP.computeIfAbsent(playerId, k -> new HashMap<>()).put(factionId, after);
        markDirty(level);
        announceTierChange(level, playerId, factionId, before, after);
        BountyManager.onReputationChanged(level, playerId, factionId, after);
        return after;
    }

    /** Convenience for spends: deducts {@code cost} and returns whether the player could afford it. */
    public static boolean spend(ServerLevel level, UUID playerId, String factionId, int cost) {
        if (cost <= 0) return true;
        if (get(playerId, factionId) < cost) return false;
        // The null reason keeps spends out of the ledger, so they never show up as a cause in the
        // breakdown.
        add(level, playerId, factionId, -cost, null);
        return true;
    }

    /** Sets the standing to {@code value}, clamped to the configured range. Returns the stored standing. */
    public static int set(ServerLevel level, UUID playerId, String factionId, int value) {
        if (playerId == null || factionId == null || factionId.isEmpty()) return 0;
        ContractData.ensureLoaded(level);
        int min = VRConfig.COMMON.REPUTATION_MIN.get();
        int max = VRConfig.COMMON.REPUTATION_MAX.get();
        int before = get(playerId, factionId);
        int after = Math.max(min, Math.min(max, value));
        // Unlike add, this always stores and marks dirty, and it notifies bounties even when the
        // value is unchanged. The ledger is left as it was.
        REP.computeIfAbsent(playerId, k -> new HashMap<>()).put(factionId, after);
        markDirty(level);
        announceTierChange(level, playerId, factionId, before, after);
        BountyManager.onReputationChanged(level, playerId, factionId, after);
        return after;
    }

    /**
     * Forgets everything about one faction — standing AND ledger — for every
     * player. Map entries are removed, not written to 0, and players left with
     * no entries are dropped.
     */
    public static void forgetFaction(ServerLevel level, String factionId) {
        if (factionId == null || factionId.isEmpty()) return;
        ContractData.ensureLoaded(level);
        boolean changed = false;
        for (Map<String, Integer> mine : REP.values()) {
            if (mine.remove(factionId) != null) changed = true;
        }
        // Emptied player maps are dropped only after the whole removal pass.
        REP.entrySet().removeIf(e -> e.getValue().isEmpty());
        for (Map<String, Map<RepReason, Integer>> mine : LEDGER.values()) {
            if (mine.remove(factionId) != null) changed = true;
        }
        LEDGER.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (changed) markDirty(level);
    }

    // ─── Guards (negative-rep gameplay lives here only) ─────────────────────

    /**
     * May this faction still enlist the player? False only when hostility is
     * enabled in config AND the player is at or below the
     * {@code REPUTATION_JOIN_DENIED_BELOW} threshold. Zero and positive
     * standing always pass.
     */
    public static boolean mayJoin(UUID playerId, String factionId) {
        int rep = get(playerId, factionId);
        // Any standing of zero or above returns before the config is read, so the thresholds only
        // matter for negative values.
        if (rep >= 0) return true;                                   // no negative-rep enforcement
        if (!VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get()) return true;
        // The comparison is strict. With a threshold of -50, a standing of -50 is denied and -49
        // may join.
        return rep > VRConfig.COMMON.REPUTATION_JOIN_DENIED_BELOW.get();
    }

    /**
     * Is the player branded Hostile by this faction — at or below the
     * {@code REPUTATION_HOSTILE_BELOW} threshold? Gated by the same config
     * switch as the join guard.
     */
    public static boolean isBarred(UUID playerId, String factionId) {
        int rep = get(playerId, factionId);
        if (rep >= 0) return false;
        if (!VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get()) return false;
        // This check is inclusive. With a threshold of -80, a standing of -80 is already hostile.
        return rep <= VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get();
    }

    // ─── Tier-change announcements (chat) ───────────────────────────────────

    private static void announceTierChange(ServerLevel level, UUID playerId, String factionId,
                                           int before, int after) {
        ReputationTier oldTier = ReputationTier.of(before);
        ReputationTier newTier = ReputationTier.of(after);
        // Only a tier change produces chat. Crossing a join or hostility threshold within a single
        // tier sends no consequence line.
        if (oldTier == newTier) return;

        if (level == null || level.m_7654_() == null) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(playerId);
        if (player == null) return;     // offline — standing stored, no text

        Component name = VillageEnlistment.displayName(player, factionId);
        player.m_213846_(Component.m_237113_("[Standing] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(name)
                .m_7220_(Component.m_237113_(" now regards you as ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(newTier.display()).m_130940_(newTier.chatColor())));

        // The consequence line always follows the tier line and is never sent on its own.
        String consequence = consequenceOf(before, after);
        if (consequence != null) {
            player.m_213846_(Component.m_237113_("  " + consequence).m_130940_(ChatFormatting.RED));
        }
    }

    private static String consequenceOf(int before, int after) {
        if (after >= before) {
            // Climbing: report what just OPENED, not what merely swapped place.
            if (!isBarredAt(before) && isBarredAt(after)) return null; // impossible by definition, kept for symmetry
            if (isBarredAt(before) && !isBarredAt(after))
                return "They will no longer attack you on sight.";
            if (!mayJoinAt(before) && mayJoinAt(after))
                return "They would take you into their army again.";
            return null;
        }
        // Sliding: report the teeth that just appeared.
        if (!isBarredAt(before) && isBarredAt(after))
            return "They have barred you and will attack you on sight.";
        if (mayJoinAt(before) && !mayJoinAt(after))
            return "They will no longer let you enlist.";
        return null;
    }

    /**
     * This must stay identical to mayJoin. The helper exists so that consequenceOf can test both
     * the old and the new value.
     */
    private static boolean mayJoinAt(int rep) {
        if (rep >= 0) return true;
        if (!VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get()) return true;
        return rep > VRConfig.COMMON.REPUTATION_JOIN_DENIED_BELOW.get();
    }

    /**
     * This must stay identical to isBarred, for the same reason as mayJoinAt.
     */
    private static boolean isBarredAt(int rep) {
        if (rep >= 0) return false;
        if (!VRConfig.COMMON.REPUTATION_HOSTILITY_ENABLED.get()) return false;
        return rep <= VRConfig.COMMON.REPUTATION_HOSTILE_BELOW.get();
    }

    private static void markDirty(ServerLevel level) {
        if (level != null) ContractSaveData.get(level).m_77762_();
    }

    /** Clears all in-memory standings and ledgers — no persistence, no announcements. */
    public static void reset() {
        // Nothing is marked dirty here, so saved data is only replaced if something else writes it
        // afterwards.
        REP.clear();
        LEDGER.clear();
    }
}
