package com.example.villagerecruits.contracts;

import com.example.villagerecruits.data.ContractSaveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * In-memory contract state. Persisted through {@link ContractSaveData} - {@link #ensureLoaded} is
 * called before any mutation.
 */
public final class ContractData {

    /**
     * Static state only; never instantiated.
     */
    private ContractData() {}

    /** Contracts a village is offering right now, keyed by {@link NobleVillage#centerKey()}. */
    public static final Map<Long, List<Contract>> BOARD = new HashMap<>();

    /** Contracts each player is carrying. */
    public static final Map<UUID, List<Contract>> ACTIVE = new HashMap<>();

    /** Standing hostile pressure per village. */
    public static final Map<Long, Integer> MOB_PRESSURE = new HashMap<>();

    /** When each village's board is next refreshed, keyed by {@link NobleVillage#centerKey()}. */
    public static final Map<Long, Long> NEXT_REFRESH = new HashMap<>();

    /**
     * A read also stores an empty list for an unknown village, so callers can add to the result
     * directly.
     */
    public static List<Contract> board(long centerKey) {
        return BOARD.computeIfAbsent(centerKey, k -> new ArrayList<>());
    }

    /**
     * As with the board, a read stores an empty list for an unknown player.
     */
    public static List<Contract> active(UUID playerId) {
        return ACTIVE.computeIfAbsent(playerId, k -> new ArrayList<>());
    }

    /** All of a player's active contracts belonging to one faction. */
    public static List<Contract> activeFor(UUID playerId, String factionId) {
        List<Contract> out = new ArrayList<>();
        if (playerId == null || factionId == null) return out;
        for (Contract c : active(playerId)) {
            if (factionId.equals(c.factionId)) out.add(c);
        }
        return out;
    }

    public static Contract findActive(UUID playerId, UUID contractId) {
        if (playerId == null || contractId == null) return null;
        for (Contract c : active(playerId)) if (c.id.equals(contractId)) return c;
        return null;
    }

    /**
     * Is there a hunt - posted on this village's board or already taken from it - on this player?
     */
    public static boolean hasBountyOn(long centerKey, UUID playerId) {
        if (playerId == null) return false;
        for (Contract c : board(centerKey)) {
            if (c.type == ContractType.HUNT && playerId.equals(c.targetPlayer)) return true;
        }
        // Taken hunts live in players' lists, so the village is matched by each contract's own
        // centerKey.
        for (List<Contract> mine : ACTIVE.values()) {
            for (Contract c : mine) {
                if (c.type == ContractType.HUNT && c.centerKey == centerKey
                        && playerId.equals(c.targetPlayer)) return true;
            }
        }
        return false;
    }

    public static Contract findOffer(long centerKey, UUID contractId) {
        if (contractId == null) return null;
        for (Contract c : board(centerKey)) if (c.id.equals(contractId)) return c;
        return null;
    }

    /**
     * Move an offer from the board to a player. Re-checks that the offer still exists so that two
     * players cannot both take the same contract.
     */
    public static boolean accept(ServerLevel level, long centerKey,
                                 Contract contract, UUID playerId, long deadline) {
        if (contract == null || playerId == null) return false;
        ensureLoaded(level);
        List<Contract> offers = board(centerKey);
        // Removing the offer is what claims it. Only the first caller succeeds; later ones see
        // false.
        if (!offers.remove(contract)) return false;  // someone else got here first

        contract.takenBy = playerId;
        // Progress starts from zero when a player takes the offer.
        contract.progress = 0;
        contract.deadline = deadline;
        active(playerId).add(contract);
        markDirty(level);
        return true;
    }

    /** Drop one contract from a player's active list. */
    public static void dropActive(ServerLevel level, UUID playerId, Contract contract) {
        if (playerId == null || contract == null) return;
        ensureLoaded(level);
        List<Contract> mine = ACTIVE.get(playerId);
        if (mine == null) return;
        if (mine.remove(contract)) {
            // Empty lists are removed. The next read through active() recreates one.
            if (mine.isEmpty()) ACTIVE.remove(playerId);
            markDirty(level);
        }
    }

    // ===== pressure =====

    public static int pressure(long centerKey) {
        Integer v = MOB_PRESSURE.get(centerKey);
        return v == null ? 0 : v;
    }

    public static void addPressure(ServerLevel level, long centerKey,
                                   int delta, int cap) {
        // A zero delta changes nothing and skips the load and the dirty mark.
        if (delta == 0) return;
        ensureLoaded(level);
        int now = pressure(centerKey);
        // The result is clamped to 0..cap. With now 3 and delta -5 it gives 0; with now 8, delta
        // +5 and cap 10 it gives 10.
        int next = Math.max(0, Math.min(cap, now + delta));
        if (next == now) return;
        // A zero entry is removed, since pressure() already reads a missing village as 0.
        if (next == 0) MOB_PRESSURE.remove(centerKey);
        else MOB_PRESSURE.put(centerKey, next);
        markDirty(level);
    }

    /** Forget everything stored for a village. */
    public static void forgetCenter(ServerLevel level, long centerKey) {
        ensureLoaded(level);
        // Only the board, pressure and refresh time are removed. Contracts players already took
        // from this village stay with them.
        boolean changed = BOARD.remove(centerKey) != null;
        changed |= MOB_PRESSURE.remove(centerKey) != null;
        changed |= NEXT_REFRESH.remove(centerKey) != null;
        if (changed) markDirty(level);
    }

    // ===== save data =====

    public static void ensureLoaded(ServerLevel level) {
        // A null level skips loading.
        if (level != null) ContractSaveData.get(level);
    }

    public static void markDirty(ServerLevel level) {
        if (level != null) ContractSaveData.get(level).m_77762_();
    }

    /**
     * Clears memory only and marks nothing dirty.
     */
    public static void reset() {
        BOARD.clear();
        ACTIVE.clear();
        MOB_PRESSURE.clear();
        NEXT_REFRESH.clear();
    }
}
