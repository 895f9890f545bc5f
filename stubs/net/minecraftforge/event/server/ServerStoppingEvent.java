// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent: a server lifecycle step.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired at this step of the server's lifecycle. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    /** @param server the server */
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
