/*
 * Runs the contract cycle for one server level. When contracts are enabled, tick refreshes each
 * village center's offer board, then advances night-watch counters on accepted contracts, then
 * expires accepted contracts that are past their deadline. Boards, accepted lists, refresh times
 * and dirty marking all live in ContractData, keyed by a long computed from a faction center, and
 * centerForKey finds the center again from that key. Board changes go only to players who are near
 * both the center and a noble of that village.
 */
package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ContractSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.network.S2CContractData;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Refreshes village contract boards, advances timed objectives, expires accepted
 * contracts and pushes board updates to nearby players.
 */
public final class ContractManager {
    /** Ticks between contract updates; also the step added to night-watch counters. */
    public static final int INTERVAL_TICKS = 100;
    /**
     * Players farther than this from the center get no board update. The check compares squared
     * distances, so 96 means 9216.
     */
    private static final double PUSH_RADIUS = 96.0;
    /**
     * A noble of the village must be within this reach of the player before the board is sent to
     * that player.
     */
    private static final double NOBLE_RADIUS = 16.0;

    private ContractManager() {}

    /**
     * Expects to run every INTERVAL_TICKS, since each night-watch pass adds that full step
     * whatever time has really passed.
     */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return;
        // Make sure the contract save data is loaded.
        ContractSaveData.get(level);
        // One timestamp is shared by the refresh, offer-expiry and deadline checks, so all three
        // agree within a pass.
        long now = level.m_46467_();
        refreshBoards(level, now);
        advanceTimedObjectives(level);
        expireAccepted(level, now);
    }

    // ------------------------------------------------------------------ boards

    private static void refreshBoards(ServerLevel level, long now) {
        // Both values are read on every pass. A board already fuller than a shrunk size keeps its
        // extra offers until they expire, because it is never trimmed.
        int slots = VRConfig.COMMON.CONTRACT_BOARD_SIZE.get();
        long period = VRConfig.COMMON.CONTRACT_BOARD_REFRESH_TICKS.get();

        for (VillageFaction faction : VillageFactionManager.getAllFactions()) {
            // Factions without an id are skipped, since affordable needs the id to find the
            // budget.
            if (faction == null || faction.id == null) continue;
            for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
                if (center == null) continue;
                // This key identifies the center in ContractData; centerForKey recomputes it for
                // each center to find this one again.
                long key = VillageFaction.centerKey(center);

                // A missing entry means this center has not been refreshed yet, so it refreshes at
                // once.
                Long next = ContractData.NEXT_REFRESH.get(key);
                if (next != null && now < next) {
                    // Between refreshes: still drop anything that expired.
                    if (dropExpiredOffers(level, key, now)) pushBoard(level, key, center);
                    continue;
                }
                // The next refresh is scheduled before anything else, so a center refreshes at
                // most once per period even when nothing can be added. For example, now 12000 with
                // period 6000 holds off refreshes until 18000.
                ContractData.NEXT_REFRESH.put(key, now + period);

                // Sample monsters around the center.
                VillageSituation.sampleMonsters(level, center, key);

                // Expired offers are removed first, so their slots can take new offers.
                boolean changed = dropExpiredOffers(level, key, now);

                List<Contract> offers = ContractData.board(key);
                // For example, board size 5 with 3 offers left gives 2 free slots, and the
                // generator is asked for at most that many.
                int free = slots - offers.size();
                if (free <= 0) {
                    if (changed) pushBoard(level, key, center);
                    continue;
                }

                VillageSituation situation = VillageSituation.read(level, faction, center);
                Set<ContractType> present = EnumSet.noneOf(ContractType.class);
                for (Contract c : offers) present.add(c.type);

                List<Contract> fresh = ContractGenerator.generate(level, situation, present, free);
                // The budget filter runs after generation, so a faction low on emeralds can get
                // fewer new offers than free slots, or none.
                fresh = affordable(level, faction.id, offers, fresh);
                if (!fresh.isEmpty()) {
                    offers.addAll(fresh);
                    ContractData.markDirty(level);
                    changed = true;
                }
                // A single push covers both removals and additions.
                if (changed) pushBoard(level, key, center);
            }
        }
    }

    /** Factions that can't mint keep only the new offers their remaining budget covers. */
    private static List<Contract> affordable(ServerLevel level, String factionId,
                                             List<Contract> posted, List<Contract> fresh) {
        if (fresh.isEmpty() || ContractPay.mints(factionId)) return fresh;
        // The budget is reduced by rewards already promised on the board. For example, budget 30
        // with posted rewards 12 and 10 leaves 8.
        int purse = ContractPay.budget(level, factionId);
        for (Contract c : posted) purse -= c.rewardEmeralds;
        if (purse <= 0) return List.of();
        List<Contract> out = new ArrayList<>();
        // Offers are taken greedily in generator order: one that costs too much is skipped, but
        // cheaper ones after it can still fit. With 8 left, rewards 10, 5 and 4 keep only the 5,
        // leaving 3.
        for (Contract c : fresh) {
            if (c.rewardEmeralds > purse) continue;
            purse -= c.rewardEmeralds;
            out.add(c);
        }
        return out;
    }

    /** @return whether anything was removed */
    private static boolean dropExpiredOffers(ServerLevel level, long centerKey, long now) {
        // Reads the map directly and treats a missing board as nothing to drop.
        List<Contract> offers = ContractData.BOARD.get(centerKey);
        if (offers == null || offers.isEmpty()) return false;
        // An offer counts as expired once now reaches offerExpiresAt, not only after it.
        if (offers.removeIf(c -> now >= c.offerExpiresAt)) {
            ContractData.markDirty(level);
            return true;
        }
        return false;
    }

    private static void pushBoard(ServerLevel level, long centerKey, BlockPos center) {
        // Any failure while pushing is swallowed, so a send or entity error cannot stop the rest
        // of the contract tick.
        try {
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_20183_().m_123331_(center) > PUSH_RADIUS * PUSH_RADIUS) continue;
                VillagerNobleEntity noble = null;
                double best = Double.MAX_VALUE;
                // Among the nobles around the player that belong to this center, the closest one
                // is sent with the board.
                for (VillagerNobleEntity n : level.m_45976_(VillagerNobleEntity.class,
                        p.m_20191_().m_82400_(NOBLE_RADIUS))) {
                    NobleVillage v = NobleVillage.of(level, n);
                    if (v == null || v.centerKey() != centerKey) continue;
                    double d = n.m_20280_(p);
                    if (d < best) { best = d; noble = n; }
                }
                if (noble == null) continue; // only push when a noble of this village is near
                S2CContractData.send(level, p, noble, false);
            }
        } catch (Throwable ignored) {}
    }

    // -------------------------------------------------------------- objectives

    private static void advanceTimedObjectives(ServerLevel level) {
        if (ContractData.ACTIVE.isEmpty()) return;
        boolean night = level.m_46462_();
        int required = VRConfig.COMMON.CONTRACT_NIGHT_WATCH_TICKS.get();
        double radius = VRConfig.COMMON.CONTRACT_WATCH_RADIUS.get();
        double radiusSq = radius * radius;

        // Players who are offline still have their contracts handled by day; only night counting
        // needs the player online.
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(e.getKey());
            for (Contract c : e.getValue()) {
                if (c.type != ContractType.NIGHT_WATCH || c.isComplete()) continue;
                if (!night) {
                    // By day, a finished watch completes and an unfinished one resets.
                    if (c.counter >= required) complete(level, player, c);
                    else if (c.counter > 0) { c.counter = 0; ContractData.markDirty(level); }
                    continue;
                }
                // Count only while the player is within the watch radius.
                if (player == null || player.m_9236_() != level) continue;
                BlockPos center = centerOf(c);
                if (center == null || center.m_123331_(player.m_20183_()) > radiusSq) continue;
                // Each pass inside the radius adds a full interval. With required 2400 this takes
                // 24 passes, and the watch completes as soon as the total is reached, even at
                // night.
                c.counter += INTERVAL_TICKS;
                if (c.counter >= required) complete(level, player, c);
                ContractData.markDirty(level);
            }
        }
    }

    private static void expireAccepted(ServerLevel level, long now) {
        if (ContractData.ACTIVE.isEmpty()) return;
        // Player entries left empty are collected here and removed after the loop, rather than
        // during iteration over ACTIVE's entries.
        List<UUID> emptied = new ArrayList<>();
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            // An explicit iterator lets expired contracts be removed from the player's list inside
            // the loop.
            Iterator<Contract> it = e.getValue().iterator();
            boolean changed = false;
            while (it.hasNext()) {
                Contract c = it.next();
                // Completed contracts never expire here, even past their deadline, so they stay
                // available to collect.
                if (c.isComplete() || now < c.deadline) continue;
                it.remove();
                changed = true;
                // Expired hunts go back on their board as a new offer; other expired types are
                // simply dropped.
                if (c.type == ContractType.HUNT) repost(level, c, now);
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(e.getKey());
                if (player != null) player.m_213846_(line(ChatFormatting.RED,
                        "Contract expired: " + c.title() + " (" + Contract.factionDisplay(level, c.factionId) + ")."));
            }
            if (changed) {
                ContractData.markDirty(level);
                if (e.getValue().isEmpty()) emptied.add(e.getKey());
            }
        }
        for (UUID id : emptied) ContractData.ACTIVE.remove(id);
    }

    /**
     * Copies the hunt's terms into a new contract with a new id and an offer lifetime counted from
     * now. Progress is not carried over, and hunts with no target player are not reposted.
     */
    private static void repost(ServerLevel level, Contract old, long now) {
        if (old.targetPlayer == null) return;
        long lifetime = VRConfig.COMMON.BOUNTY_LIFETIME_TICKS.get();
        Contract fresh = new Contract(UUID.randomUUID(), old.type, old.factionId, old.centerKey,
                old.targetFactionId, old.resKey, old.goal, old.rewardEmeralds, old.rewardRep,
                now + lifetime);
        fresh.targetPlayer = old.targetPlayer;
        fresh.targetPlayerName = old.targetPlayerName;
        // No dirty mark or push happens here; expireAccepted marks the data dirty after removing
        // the old contract.
        ContractData.board(old.centerKey).add(fresh);
    }

    // --------------------------------------------------------------- progress

    public static void complete(ServerLevel level, ServerPlayer player, Contract c) {
        // A contract that is already finished is not announced again.
        if (c.isComplete()) return;
        // Completion is stored as progress equal to goal.
        c.progress = c.goal;
        ContractData.markDirty(level);
        if (player != null) {
            player.m_213846_(line(ChatFormatting.GREEN,
                    "Contract complete: " + c.title() + ". Return to the Noble of "
                            + Contract.factionDisplay(level, c.factionId) + " to collect."));
        }
    }

    public static void advance(ServerLevel level, ServerPlayer player, Contract c, int by) {
        // Steps of zero or less are ignored.
        if (c.isComplete() || by <= 0) return;
        // Progress is clamped at goal: goal 10, progress 8, by 5 gives 10, and that goes through
        // complete so the player gets the message.
        int next = Math.min(c.goal, c.progress + by);
        if (next >= c.goal) complete(level, player, c);
        else {
            c.progress = next;
            ContractData.markDirty(level);
        }
    }

    /** The center a contract is anchored to, or null if its faction or center no longer exists. */
    public static BlockPos centerOf(Contract c) {
        // Callers treat a null center as out of range, so contracts whose faction or center is
        // gone stop progressing.
        if (c == null) return null;
        VillageFaction faction = VillageFactionManager.getFaction(c.factionId);
        if (faction == null) return null;
        return centerForKey(faction, c.centerKey);
    }

    public static BlockPos centerForKey(VillageFaction faction, long key) {
        if (faction == null) return null;
        // Scans the faction's centers and compares keys; returns null when none matches.
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (c != null && VillageFaction.centerKey(c) == key) return c;
        }
        return null;
    }

    public static MutableComponent line(ChatFormatting color, String text) {
        // Every contract message starts with a gold prefix, followed by the text in the given
        // color.
        return Component.m_237113_("[Contract] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_(text).m_130940_(color));
    }
}
