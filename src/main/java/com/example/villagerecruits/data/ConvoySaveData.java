/*
 * Writes each entry of ConvoyData.ACTIVE as a compound holding its id, faction strings, purpose,
 * three positions, cargo, state, timing counters and an optional escort, plus the dispatch
 * cooldowns for each center, and rebuilds both from a tag. Loading resets ConvoyData first,
 * restores each convoy through the Convoy constructor and then fills the remaining fields, falling
 * back on unknown enum names and skipping corrupt entries.
 */
package com.example.villagerecruits.data;

import com.example.villagerecruits.convoy.Convoy;
import com.example.villagerecruits.convoy.ConvoyCargo;
import com.example.villagerecruits.convoy.ConvoyData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists convoys across server restarts.
 */
public class ConvoySaveData extends SavedData {

    public static final String DATA_NAME = "village_convoys";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Null slots in ACTIVE are skipped rather than written as empty entries.
        for (Convoy c : ConvoyData.ACTIVE) {
            if (c == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", c.id);
            t.m_128359_("Owner", c.ownerFactionId);
            t.m_128359_("Dest", c.destFactionId);
            t.m_128359_("Purpose", c.purpose.name());
            // Positions go in as three int keys with the given prefix; a null position writes
            // nothing.
            putPos(t, "From", c.origin);
            putPos(t, "To", c.destination);
            putPos(t, "At", c.pos);
            t.m_128365_("Cargo", ConvoyCargo.save(c.cargo));
            t.m_128359_("State", c.state.name());
            t.m_128356_("Started", c.startedAt);
            t.m_128356_("Deadline", c.deadline);
            t.m_128405_("Eta", c.etaTicks);
            t.m_128405_("Done", c.abstractTicks);
            t.m_128356_("Forget", c.forgetAt);
            t.m_128356_("LastRaid", c.lastRaidCheck);
            t.m_128405_("Kills", c.raidersKilledByEscort);
            // Escort is written only when set, and load checks for the key before reading it.
            if (c.escortPlayer != null) t.m_128362_("Escort", c.escortPlayer);
            list.add(t);
        }
        tag.m_128365_("Convoys", list);

        ListTag cooldowns = new ListTag();
        for (Map.Entry<Long, Long> e : ConvoyData.NEXT_DISPATCH.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Center", e.getKey());
            t.m_128356_("Next", e.getValue());
            cooldowns.add(t);
        }
        tag.m_128365_("Cooldowns", cooldowns);
        return tag;
    }

    public static ConvoySaveData load(CompoundTag tag) {
        // Hard reset first so a loaded world can never inherit convoys from
        // the previously-loaded world (static state otherwise survives
        // unloading).
        ConvoyData.reset();
        ListTag list = tag.m_128437_("Convoys", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            try {
                // A convoy saved without an Id gets a fresh random UUID instead of being dropped.
                UUID id = t.m_128403_("Id") ? t.m_128342_("Id") : UUID.randomUUID();
                Convoy.Purpose purpose;
                // An unknown purpose name falls back to RESUPPLY, so a renamed constant changes
                // the purpose instead of losing the convoy.
                try { purpose = Convoy.Purpose.valueOf(t.m_128461_("Purpose")); }
                catch (IllegalArgumentException e) { purpose = Convoy.Purpose.RESUPPLY; }
                Convoy c = new Convoy(id, t.m_128461_("Owner"), t.m_128461_("Dest"), purpose,
                        getPos(t, "From"), getPos(t, "To"), t.m_128454_("Started"),
                        t.m_128454_("Deadline"), t.m_128451_("Eta"));
                // getPos always builds a BlockPos, so a position saved as null comes back as one
                // built from whatever the tag returns for the missing keys, never as null.
                c.pos = getPos(t, "At");
                c.cargo.addAll(ConvoyCargo.load(t.m_128437_("Cargo", Tag.TAG_COMPOUND)));
                // Unknown state names fall back to TRAVELLING.
                try { c.state = Convoy.State.valueOf(t.m_128461_("State")); }
                catch (IllegalArgumentException e) { c.state = Convoy.State.TRAVELLING; }
                c.abstractTicks = t.m_128451_("Done");
                c.forgetAt = t.m_128454_("Forget");
                c.lastRaidCheck = t.m_128454_("LastRaid");
                c.raidersKilledByEscort = t.m_128451_("Kills");
                if (t.m_128403_("Escort")) c.escortPlayer = t.m_128342_("Escort");
                // Convoys with no cargo after loading are not re-added to ACTIVE.
                if (!c.cargo.isEmpty()) ConvoyData.ACTIVE.add(c);
            } catch (Throwable ignored) {
                // skip a corrupt entry rather than lose the whole save
            }
        }
        ListTag cooldowns = tag.m_128437_("Cooldowns", Tag.TAG_COMPOUND);
        for (int i = 0; i < cooldowns.size(); i++) {
            CompoundTag t = cooldowns.m_128728_(i);
            // Cooldowns are restored without filtering; a repeated Center keeps the last value
            // read.
            ConvoyData.NEXT_DISPATCH.put(t.m_128454_("Center"), t.m_128454_("Next"));
        }
        return new ConvoySaveData();
    }

    private static void putPos(CompoundTag t, String key, BlockPos p) {
        if (p == null) return;
        t.m_128405_(key + "X", p.m_123341_());
        t.m_128405_(key + "Y", p.m_123342_());
        t.m_128405_(key + "Z", p.m_123343_());
    }

    /**
     * Reverses putPos, using the same prefix with X, Y and Z suffixes.
     */
    private static BlockPos getPos(CompoundTag t, String key) {
        return new BlockPos(t.m_128451_(key + "X"), t.m_128451_(key + "Y"), t.m_128451_(key + "Z"));
    }

    /**
     * The fallback lambda resets ConvoyData so a world with no stored convoys starts empty; the
     * storage is reached through two further lookups from the level rather than directly as in the
     * other save classes.
     */
    public static ConvoySaveData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                ConvoySaveData::load, () -> { ConvoyData.reset(); return new ConvoySaveData(); }, DATA_NAME);
    }
}
