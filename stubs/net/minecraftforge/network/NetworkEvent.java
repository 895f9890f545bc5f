// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: the Context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** A network event; here only its {@link Context} is used. */
public class NetworkEvent extends Event {
    /** What a message handler knows about the packet it handles. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        /**
         * @param direction the packet's direction
         * @param sender    the sending player for a packet to the server, else null
         */
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The packet's direction. */
        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a packet to the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the game thread: the handler already runs there, so now. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** Marks the packet handled. */
        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }
    }
}
