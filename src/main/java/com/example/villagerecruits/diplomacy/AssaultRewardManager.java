package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Spoils for players who joined an assault: when the assaulted village falls to their faction, each
 * of them gets one emerald per defender the village held when the assault began.
 */
public final class AssaultRewardManager {

    private AssaultRewardManager() {}

    /** An assault's claim on the spoils lapses after this many ticks. */
    private static final long REWARD_WINDOW_TICKS = 24000L;

    private static final class Entry {
        final long centerKey;
        final String attackerId;
        final Set<UUID> players;
        final int defenders;
        final long since;

        Entry(long centerKey, String attackerId, Set<UUID> players, int defenders, long since) {
            this.centerKey = centerKey;
            this.attackerId = attackerId;
            this.players = players;
            this.defenders = defenders;
            this.since = since;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    /** Records an assault on {@code center} by {@code attackerId} joined by {@code players}. */
    public static void register(BlockPos center, String attackerId, Set<UUID> players, int initialDefenders, long now) {
        if (center == null || attackerId == null || players == null || players.isEmpty()) return;
        ENTRIES.add(new Entry(VillageFaction.centerKey(center), attackerId, new HashSet<>(players),
                Math.max(0, initialDefenders), now));
    }

    /** Drops assaults whose window has passed. */
    public static void purge(long now) {
        ENTRIES.removeIf(e -> now < e.since || now - e.since > REWARD_WINDOW_TICKS);
    }

    /** Pays the players of every recorded assault by {@code winnerId} on {@code center}. */
    public static void onConquest(ServerLevel level, BlockPos center, String winnerId) {
        if (level == null || center == null || winnerId == null) return;
        long key = VillageFaction.centerKey(center);
        Iterator<Entry> it = ENTRIES.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.centerKey != key || !e.attackerId.equals(winnerId)) continue;
            it.remove();
            int emeralds = Math.max(1, e.defenders);
            for (UUID id : e.players) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                if (p == null) continue;
                ItemStack spoils = new ItemStack(Items.f_42616_, emeralds);
                if (!p.m_150109_().m_36054_(spoils)) p.m_36176_(spoils, false);
                p.m_213846_(Component.m_237113_("[Village] ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(Component.m_237113_(VillageNameGenerator.nameFor(center) + " has fallen. Your share of the spoils: "
                                + emeralds + " emerald(s).").m_130940_(ChatFormatting.GREEN)));
            }
        }
    }
}
