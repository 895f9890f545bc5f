// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (SRG names kept): a player's connection; it keeps what is sent to the player.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's game connection. */
public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer f_9743_;
    private final List<Packet<?>> sent = new ArrayList<>();

    /** The connection of the player. */
    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** send: the packet goes to the player (kept here). */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }
}
