// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: messages by id; sending encodes, decodes and
// handles each message in this process, the server side with the local player as sender, the client side once.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** A channel carrying registered message classes. */
public class SimpleChannel {
    // The player of the one client in this process, set by the host when it logs in.
    private static ServerPlayer localPlayer;

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    /** A channel named {@code name}. */
    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Host-only: the server-side player of this process's client (null when none is logged in). */
    public static void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    private record Registration<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                   Optional<NetworkDirection> direction) {
    }

    /** Registers a message class under an id, with its codec, handler and allowed direction. */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (byId.containsKey(index) || byClass.containsKey(messageType)) {
            throw new IllegalArgumentException("Duplicate message " + index + "/" + messageType + " on " + name);
        }
        Registration<M> r = new Registration<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byId.put(index, r);
        byClass.put(messageType, r);
    }

    /** Sends a message from this process's client to the server, which handles it with the local player as sender. */
    public <M> void sendToServer(M message) {
        if (localPlayer == null) {
            throw new IllegalStateException("No client is connected to send " + message.getClass().getSimpleName());
        }
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, localPlayer));
    }

    /** Sends a message to the target's clients: this process's one client handles it if it is a receiver. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        lookup(message);
        if (target.includes(localPlayer)) {
            deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Registration<M> lookup(M message) {
        Registration<M> r = (Registration<M>) byClass.get(message.getClass());
        if (r == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        return r;
    }

    // Encodes, decodes from the bytes written and handles - what the two ends do over the wire.
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Registration<M> r = lookup(message);
        if (r.direction.isPresent() && r.direction.get() != context.getDirection()) {
            throw new IllegalStateException("Message " + r.type.getSimpleName() + " may only travel "
                    + r.direction.get() + ", not " + context.getDirection());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        r.encoder.accept(message, buf);
        M decoded = r.decoder.apply(buf);
        r.handler.accept(decoded, () -> context);
    }
}
