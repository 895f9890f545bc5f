// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet: a message from server to client (kept, never sent over a wire here).
package net.minecraft.network.protocol;

/** A network packet. */
public interface Packet<T> {
}
