// Stand-in for Forge's net.minecraftforge.event.server.ServerLifecycleEvent: a server lifecycle step, with the server.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** The base of the server lifecycle events. */
public class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;

    /** @param server the server */
    public ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }
}
