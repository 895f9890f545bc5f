// Stand-in for Forge's net.minecraftforge.network.NetworkDirection: which way a packet travels.
package net.minecraftforge.network;

/** The direction of a play packet. */
public enum NetworkDirection {
    /** From the server to a client. */
    PLAY_TO_CLIENT,
    /** From a client to the server. */
    PLAY_TO_SERVER
}
