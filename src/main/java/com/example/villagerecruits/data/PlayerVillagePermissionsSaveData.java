package com.example.villagerecruits.data;

import com.example.villagerecruits.faction.PlayerVillagePermissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistence for the per-player village Break / Chest grants.
 *
 * <p>Each grant is one CompoundTag with a {@code Center} long, a packed
 * {@code Players} long[] (2 longs per UUID) and, for per-faction grants, a
 * {@code Faction} id. The in-memory maps live in {@link PlayerVillagePermissions};
 * this class only maps them to and from NBT.
 */
public class PlayerVillagePermissionsSaveData extends SavedData {

    public static final String DATA_NAME = "village_permissions";

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Break and chest grants share one list format and only differ in the maps they come from.
        tag.m_128365_("BreakGrants", toList(PlayerVillagePermissions.BREAK_GRANTS, PlayerVillagePermissions.LEGACY_BREAK));
        tag.m_128365_("ChestGrants", toList(PlayerVillagePermissions.CHEST_GRANTS, PlayerVillagePermissions.LEGACY_CHEST));
        return tag;
    }

    /** Emits one entry per (center, faction) grant plus any unattributed legacy grants. */
    private static ListTag toList(java.util.Map<PlayerVillagePermissions.GrantKey, Set<UUID>> grants,
                                  java.util.Map<Long, Set<UUID>> pendingLegacy) {
        ListTag list = new ListTag();
        for (var e : grants.entrySet()) {
            // flat returns null for a grant with no players, so no entry is written for it.
            CompoundTag entry = flat(e.getValue());
            if (entry == null) continue;
            entry.m_128356_("Center", e.getKey().centerKey());
            // An empty faction id here would reload as a legacy grant, because load treats a blank
            // Faction that way.
            entry.m_128359_("Faction", e.getKey().factionId());
            list.add(entry);
        }
        // Legacy grants with no faction. Written without a Faction field so
        // save→load→save round-trips them instead of dropping them.
        for (var e : pendingLegacy.entrySet()) {
            CompoundTag entry = flat(e.getValue());
            if (entry == null) continue;
            entry.m_128356_("Center", e.getKey());
            list.add(entry);
        }
        return list;
    }

    /** null for an empty set; {Players: long[2*N]} otherwise. */
    private static CompoundTag flat(Set<UUID> players) {
        if (players == null || players.isEmpty()) return null;
        CompoundTag entry = new CompoundTag();
        // Each UUID takes two longs, most significant first. For example, 3 players become 6
        // longs, and load rebuilds them pairwise in the same order.
        long[] flat = new long[players.size() * 2];
        int i = 0;
        for (UUID u : players) {
            flat[i++] = u.getMostSignificantBits();
            flat[i++] = u.getLeastSignificantBits();
        }
        entry.m_128388_("Players", flat);
        return entry;
    }

    /**
     * Restores one map family. An entry that carries a {@code Faction} id is a
     * per-faction grant. An entry with no/blank {@code Faction} is a legacy
     * grant and is held in {@code pendingLegacy}, keyed by centre. Entries with
     * no players are dropped.
     */
    private static void loadInto(ListTag list,
                                 java.util.Map<PlayerVillagePermissions.GrantKey, Set<UUID>> grants,
                                 java.util.Map<Long, Set<UUID>> pendingLegacy) {
        // Both maps are cleared first, so the loaded data replaces the in-memory state rather than
        // merging with it.
        grants.clear();
        pendingLegacy.clear();
        for (Tag t : list) {
            if (!(t instanceof CompoundTag e)) continue;
            long center = e.m_128454_("Center");
            long[] flat = e.m_128467_("Players");
            Set<UUID> players = new HashSet<>();
            // The i + 1 bound ignores a trailing unpaired long instead of reading past the end.
            for (int i = 0; i + 1 < flat.length; i += 2) {
                players.add(new UUID(flat[i], flat[i + 1]));
            }
            if (players.isEmpty()) continue;
            String faction = e.m_128461_("Faction");
            if (faction == null || faction.isEmpty()) {
                // Two legacy entries for the same centre do not merge; the later one replaces the
                // earlier.
                pendingLegacy.put(center, players);
            } else {
                grants.put(new PlayerVillagePermissions.GrantKey(faction, center), players);
            }
        }
    }

    public static PlayerVillagePermissionsSaveData load(CompoundTag tag) {
        loadInto(tag.m_128437_("BreakGrants", 10),
                PlayerVillagePermissions.BREAK_GRANTS, PlayerVillagePermissions.LEGACY_BREAK);
        loadInto(tag.m_128437_("ChestGrants", 10),
                PlayerVillagePermissions.CHEST_GRANTS, PlayerVillagePermissions.LEGACY_CHEST);
        return new PlayerVillagePermissionsSaveData();
    }

    public static PlayerVillagePermissionsSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                PlayerVillagePermissionsSaveData::load,
                () -> {
                    // For a new world, all four static maps are cleared so grants from a
                    // previously loaded world do not carry over.
                    PlayerVillagePermissions.BREAK_GRANTS.clear();
                    PlayerVillagePermissions.CHEST_GRANTS.clear();
                    PlayerVillagePermissions.LEGACY_BREAK.clear();
                    PlayerVillagePermissions.LEGACY_CHEST.clear();
                    return new PlayerVillagePermissionsSaveData();
                },
                DATA_NAME);
    }
}
