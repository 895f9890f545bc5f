package com.example.villagerecruits.world;

import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.TroopMovementManager;
import com.example.villagerecruits.util.VRWorldBorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Villages founded from the map, far from any player: the spot's chunk is held loaded, a tower
 * spawner is placed on its surface and activated right away (its chunk may not tick block
 * entities), and the ordered recruits march there from the faction's nearest village.
 */
public final class RemoteTowerActivation {

    private RemoteTowerActivation() {}

    /** Attempts (one a second) before a request that never activates is dropped. */
    private static final int MAX_ATTEMPTS = 60;

    private static final class Request {
        final String factionId;
        final BlockPos spot;
        final int amount;
        int attempts;

        Request(String factionId, BlockPos spot, int amount) {
            this.factionId = factionId;
            this.spot = spot;
            this.amount = amount;
        }
    }

    /**
     * Holds at most one request per faction, since request refuses a second.
     */
    private static final List<Request> PENDING = new ArrayList<>();
    /** Activated towers (x, 0, z) by the faction that ordered them: the village founded there is theirs. */
    private static final Map<BlockPos, String> ORDERED_BY = new HashMap<>();

    /** The faction that ordered the tower centred at {@code center} from the map, or null; asked once, when founding. */
    public static String orderedBy(BlockPos center) {
        // The key uses x and z with y 0, so the height the caller passes does not matter. The
        // entry is removed on read, so a second ask returns null.
        return ORDERED_BY.remove(new BlockPos(center.m_123341_(), 0, center.m_123343_()));
    }

    /** Queues a founding; returns why it is refused, or {@code null} when queued. */
    public static String request(ServerLevel level, String factionId, BlockPos spot, int amount) {
        if (!VRWorldBorder.canFoundVillage(level, spot)) return "A village cannot be founded there.";
        for (Request r : PENDING) {
            if (r.factionId.equals(factionId)) return "A village of yours is already being founded.";
        }
        PENDING.add(new Request(factionId, spot, amount));
        // The chunk hold is renewed on every attempt so the spot stays loaded while the request
        // waits.
        VillageChunkLoader.hold(level, spot, 100L, "founding: " + factionId);
        return null;
    }

    /** Tries every pending founding once. */
    public static void tick(ServerLevel level) {
        for (Iterator<Request> it = PENDING.iterator(); it.hasNext();) {
            Request r = it.next();
            // Attempts 1 to 60 run, and the 61st call drops the request.
            if (++r.attempts > MAX_ATTEMPTS) { it.remove(); continue; }
            VillageChunkLoader.hold(level, r.spot, 100L, "founding: " + r.factionId);
            if (!level.m_7232_(r.spot.m_123341_() >> 4, r.spot.m_123343_() >> 4)) continue; // still loading
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, r.spot.m_123341_(), r.spot.m_123343_());
            // A spawner left by an earlier attempt sits just below the surface, so it is reused
            // rather than topped by a second one.
            if (level.m_8055_(new BlockPos(r.spot.m_123341_(), y - 1, r.spot.m_123343_())).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) y--;
            BlockPos pos = new BlockPos(r.spot.m_123341_(), y, r.spot.m_123343_());
            if (level.m_8055_(pos).m_60734_() != ModBlocks.TOWER_SPAWNER.get()) {
                level.m_7731_(pos, ModBlocks.TOWER_SPAWNER.get().m_49966_(), 3);
                TowerSpawnerBlockEntity.markManualPlacement(level, pos);
            }
            // With no spawner block entity yet, the same request tries again on the next call.
            if (!(level.m_7702_(pos) instanceof TowerSpawnerBlockEntity be)) continue;
            BlockPos tower = TowerSpawnerBlockEntity.activate(level, pos, be);
            if (tower == null) {
                // Vetoed spots remove the spawner; dormant ones keep it for the next try.
                if (level.m_8055_(pos).m_60734_() != ModBlocks.TOWER_SPAWNER.get()) it.remove();
                continue;
            }
            it.remove();
            ORDERED_BY.put(new BlockPos(tower.m_123341_(), 0, tower.m_123343_()), r.factionId);
            sendRecruits(level, r, tower);
        }
    }

    private static void sendRecruits(ServerLevel level, Request r, BlockPos tower) {
        if (r.amount <= 0) return;
        VillageFaction faction = VillageFactionManager.getFaction(r.factionId);
        if (faction == null) return;
        BlockPos from = VillageFactionManager.getNearestCenterOfFaction(level, faction, tower);
        // No recruits march when the faction's nearest centre is the new tower itself.
        if (from == null || from.equals(tower)) return;
        TroopMovementManager.moveTroops(level, r.factionId, from, tower, r.amount, 0);
    }
}
