/*
 * Writes the contract board, each player's active contracts, mob pressure, board refresh times,
 * faction reputation scores and the reputation ledger from static maps in ContractData and
 * FactionReputation into one tag, and rebuilds those maps from it. The instance carries no fields
 * of its own, so saving reads whatever the static maps hold at that moment, and loading resets
 * both stores before refilling them. Each section is a list of compound entries, and most sections
 * drop empty lists, null values or non-positive values on both the save and load sides.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.contracts.Contract;
import com.example.villagerecruits.contracts.ContractData;
import com.example.villagerecruits.contracts.FactionReputation;
import com.example.villagerecruits.contracts.RepReason;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the contract board — open offers + active player contracts —
 * together with mob pressure, board refresh times and faction reputation
 * across server restarts, via the given level's saved-data storage.
 */
public class ContractSaveData extends SavedData {
    /**
     * Key under which get looks this data up, so existing saves stored under another name would
     * not be found.
     */
    public static final String DATA_NAME = "village_contracts";

    /**
     * Serialises every section into the passed tag and returns it; each section's list is put even
     * when it ends up empty.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag boards = new ListTag();
        for (Map.Entry<Long, List<Contract>> e : ContractData.BOARD.entrySet()) {
            // Centers with no offers are skipped, so this side never writes an empty Offers list.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            ListTag offers = new ListTag();
            // Each offer serialises itself, and readContracts reverses this through Contract.load.
            for (Contract c : e.getValue()) offers.add(c.save());
            entry.m_128365_("Offers", offers);
            boards.add(entry);
        }
        tag.m_128365_("Boards", boards);

        ListTag actives = new ListTag();
        for (Map.Entry<UUID, List<Contract>> e : ContractData.ACTIVE.entrySet()) {
            // Players with no active contracts are left out, the same rule as for the board.
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", e.getKey());
            ListTag list = new ListTag();
            for (Contract c : e.getValue()) list.add(c.save());
            entry.m_128365_("Contracts", list);
            actives.add(entry);
        }
        tag.m_128365_("Active", actives);

        ListTag pressure = new ListTag();
        for (Map.Entry<Long, Integer> e : ContractData.MOB_PRESSURE.entrySet()) {
            // Only positive pressure is kept: with {A=3, B=0, C=null} only A is written, and load
            // again ignores values that are not above zero.
            if (e.getValue() == null || e.getValue() <= 0) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            entry.m_128405_("Value", e.getValue());
            pressure.add(entry);
        }
        tag.m_128365_("Pressure", pressure);

        ListTag refresh = new ListTag();
        // Refresh times are written for every center with no filtering.
        for (Map.Entry<Long, Long> e : ContractData.NEXT_REFRESH.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Center", e.getKey());
            entry.m_128356_("At", e.getValue());
            refresh.add(entry);
        }
        tag.m_128365_("Refresh", refresh);

        // Reputation — scores per player, keyed by faction key.
        // Empty maps and null scores aren't persisted.
        ListTag rep = new ListTag();
        for (Map.Entry<UUID, Map<String, Integer>> e : FactionReputation.REP.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", e.getKey());
            CompoundTag scores = new CompoundTag();
            for (Map.Entry<String, Integer> s : e.getValue().entrySet()) {
                // If every score of a player is null, the entry is still written with an empty
                // Scores tag; load then finds no keys and does not restore that player.
                if (s.getValue() != null) scores.m_128405_(s.getKey(), s.getValue());
            }
            entry.m_128365_("Scores", scores);
            rep.add(entry);
        }
        tag.m_128365_("Reputation", rep);

        // Reputation ledger — why each score is where it is, saved per player
        // by faction key + reason key. Zero-valued reasons and empty branches
        // aren't persisted.
        ListTag ledger = new ListTag();
        for (Map.Entry<UUID, Map<String, Map<RepReason, Integer>>> e : FactionReputation.LEDGER.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", e.getKey());
            ListTag factions = new ListTag();
            for (Map.Entry<String, Map<RepReason, Integer>> f : e.getValue().entrySet()) {
                if (f.getValue().isEmpty()) continue;
                CompoundTag fe = new CompoundTag();
                fe.m_128359_("Faction", f.getKey());
                CompoundTag reasons = new CompoundTag();
                for (Map.Entry<RepReason, Integer> r : f.getValue().entrySet()) {
                    // The reason is stored under its key() string, which load maps back through
                    // RepReason.byKey.
                    if (r.getValue() != null && r.getValue() != 0) reasons.m_128405_(r.getKey().key(), r.getValue());
                }
                // Example: a faction with {R=0} gets an empty reasons tag and is skipped here, and
                // if no faction of that player survives, the player is skipped at the factions
                // check below.
                if (reasons.m_128456_()) continue;
                fe.m_128365_("Reasons", reasons);
                factions.add(fe);
            }
            if (factions.isEmpty()) continue;
            entry.m_128365_("Factions", factions);
            ledger.add(entry);
        }
        tag.m_128365_("RepLedger", ledger);

        return tag;
    }

    /**
     * Rebuild the static contract state from disk. Contracts that fail to
     * load are skipped instead of losing the whole board.
     * The static state is reset first so a world load never inherits the
     * previous world's board.
     */
    public static ContractSaveData load(CompoundTag tag) {
        ContractData.reset();
        FactionReputation.reset();

        ListTag boards = tag.m_128437_("Boards", Tag.TAG_COMPOUND);
        for (int i = 0; i < boards.size(); i++) {
            CompoundTag entry = boards.m_128728_(i);
            List<Contract> offers = readContracts(entry.m_128437_("Offers", Tag.TAG_COMPOUND));
            // A board whose offers all failed to load is not restored, so BOARD holds no empty
            // list after load; a repeated Center overwrites the earlier one.
            if (!offers.isEmpty()) ContractData.BOARD.put(entry.m_128454_("Center"), offers);
        }

        ListTag actives = tag.m_128437_("Active", Tag.TAG_COMPOUND);
        for (int i = 0; i < actives.size(); i++) {
            CompoundTag entry = actives.m_128728_(i);
            // Entries without a Player UUID are skipped because the UUID is the ACTIVE key.
            if (!entry.m_128403_("Player")) continue;
            List<Contract> mine = readContracts(entry.m_128437_("Contracts", Tag.TAG_COMPOUND));
            if (!mine.isEmpty()) ContractData.ACTIVE.put(entry.m_128342_("Player"), mine);
        }

        ListTag pressure = tag.m_128437_("Pressure", Tag.TAG_COMPOUND);
        for (int i = 0; i < pressure.size(); i++) {
            CompoundTag entry = pressure.m_128728_(i);
            int v = entry.m_128451_("Value");
            // Non-positive values are ignored, matching the save filter.
            if (v > 0) ContractData.MOB_PRESSURE.put(entry.m_128454_("Center"), v);
        }

        ListTag refresh = tag.m_128437_("Refresh", Tag.TAG_COMPOUND);
        for (int i = 0; i < refresh.size(); i++) {
            CompoundTag entry = refresh.m_128728_(i);
            // Refresh times are restored with no filtering, and a repeated Center keeps the last
            // value.
            ContractData.NEXT_REFRESH.put(entry.m_128454_("Center"), entry.m_128454_("At"));
        }

        ListTag rep = tag.m_128437_("Reputation", Tag.TAG_COMPOUND);
        for (int i = 0; i < rep.size(); i++) {
            CompoundTag entry = rep.m_128728_(i);
            if (!entry.m_128403_("Player")) continue;
            CompoundTag scores = entry.m_128469_("Scores");
            Map<String, Integer> m = new HashMap<>();
            // Every stored score key is copied, including zeros, which save keeps; an empty Scores
            // tag leaves m empty and restores nothing.
            for (String key : scores.m_128431_()) m.put(key, scores.m_128451_(key));
            if (!m.isEmpty()) FactionReputation.REP.put(entry.m_128342_("Player"), m);
        }

        // Reputation ledger — keyed by faction key + RepReason. An
        // unknown/renamed reason key (RepReason.byKey returns null) is
        // dropped instead of ever being invented on load.
        ListTag ledger = tag.m_128437_("RepLedger", Tag.TAG_COMPOUND);
        for (int i = 0; i < ledger.size(); i++) {
            CompoundTag entry = ledger.m_128728_(i);
            if (!entry.m_128403_("Player")) continue;
            Map<String, Map<RepReason, Integer>> byFaction = new HashMap<>();
            ListTag factions = entry.m_128437_("Factions", Tag.TAG_COMPOUND);
            for (int j = 0; j < factions.size(); j++) {
                CompoundTag fe = factions.m_128728_(j);
                String faction = fe.m_128461_("Faction");
                // An empty faction string is not used as a ledger key.
                if (faction.isEmpty()) continue;
                CompoundTag reasons = fe.m_128469_("Reasons");
                // EnumMap keeps the reasons in RepReason declaration order.
                Map<RepReason, Integer> m = new EnumMap<>(RepReason.class);
                for (String key : reasons.m_128431_()) {
                    RepReason r = RepReason.byKey(key);
                    if (r != null) m.put(r, reasons.m_128451_(key));
                }
                // A faction whose reason keys all failed to map back is dropped, and a player left
                // with no factions is dropped at the final check.
                if (!m.isEmpty()) byFaction.put(faction, m);
            }
            if (!byFaction.isEmpty()) FactionReputation.LEDGER.put(entry.m_128342_("Player"), byFaction);
        }

        return new ContractSaveData();
    }

    /**
     * Loads each contract tag and keeps only those for which Contract.load returns non-null, so
     * one bad offer costs only itself; the result may be empty but is never null.
     */
    private static List<Contract> readContracts(ListTag list) {
        List<Contract> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Contract c = Contract.load(list.m_128728_(i));
            if (c != null) out.add(c);
        }
        return out;
    }

    /**
     * Looks this data up in the given level's storage under DATA_NAME, using load for stored data;
     * the fallback lambda resets both static stores before returning an empty instance, so a level
     * with nothing stored starts with no board or reputation carried over from an earlier world.
     */
    public static ContractSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                ContractSaveData::load, () -> { ContractData.reset(); FactionReputation.reset(); return new ContractSaveData(); }, DATA_NAME);
    }
}
