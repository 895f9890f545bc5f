// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client's player joins or leaves a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The base of the client connection events. */
public class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client's player leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /** A logout. */
        public LoggingOut() {
        }
    }
}
