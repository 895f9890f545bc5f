// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent: a server lifecycle step.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired at this step of the server's lifecycle. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    /** @param server the server */
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
