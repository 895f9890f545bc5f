// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent: a server lifecycle step.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired at this step of the server's lifecycle: the server has stopped and its worlds are saved. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    /** @param server the server */
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
