// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (SRG names kept): a level's chunks (all loaded) and its chunk tickets.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunk source of a server level. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    /** A chunk ticket: its kind, chunk, radius and key. */
    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T key) {
    }

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the chunk, as every chunk of the world is loaded (null outside the border). */
    public LevelChunk m_7131_(int x, int z) {
        return level.m_7232_(x, z) ? level.m_6325_(x, z) : null;
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState */
    public RandomState m_214994_() {
        return randomState;
    }

    /** addRegionTicket: keeps the chunks around {@code pos} loaded. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.add(new Ticket<>(type, pos, radius, key));
    }

    /** removeRegionTicket: drops a ticket added with the same values. */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int radius, T key) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius && Objects.equals(t.key(), key));
    }

    /** The tickets held now. */
    public List<Ticket<?>> tickets() {
        return List.copyOf(tickets);
    }

    /** addEntity: tracking for clients (none here). */
    public void m_8463_(Entity entity) {
    }

    /** removeEntity: stops tracking for clients (none here). */
    public void m_8443_(Entity entity) {
    }

    /** broadcast: sends a packet about the entity to the players tracking it (each player's connection keeps it). */
    public void m_8394_(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p != entity) p.f_8906_.m_9829_(packet);
        }
    }
}
