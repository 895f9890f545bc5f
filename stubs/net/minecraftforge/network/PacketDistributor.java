// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: who a server-to-client packet goes to.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A kind of packet target, completed by an argument. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((player, client) -> player == client);
    /** Every player tracking an entity: those in its level. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>((entity, client) -> entity.m_9236_() == client.m_9236_());

    private final Receives<T> receives;

    private PacketDistributor(Receives<T> receives) {
        this.receives = receives;
    }

    /** The target for the given argument. */
    public PacketTarget with(Supplier<T> argument) {
        T arg = argument.get();
        return new PacketTarget(client -> client != null && receives.test(arg, client));
    }

    // Whether the target chosen by the argument includes a client's player.
    private interface Receives<T> {
        boolean test(T argument, ServerPlayer client);
    }

    /** A chosen set of clients. */
    public static final class PacketTarget {
        private final Predicate<ServerPlayer> includes;

        private PacketTarget(Predicate<ServerPlayer> includes) {
            this.includes = includes;
        }

        /** Whether the client of this player is a receiver. */
        public boolean includes(ServerPlayer client) {
            return includes.test(client);
        }
    }
}
