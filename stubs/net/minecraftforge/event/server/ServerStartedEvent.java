// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent: a server lifecycle step.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired at this step of the server's lifecycle. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    /** @param server the server */
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
