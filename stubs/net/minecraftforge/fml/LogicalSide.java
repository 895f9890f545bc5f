// Stand-in for Forge's net.minecraftforge.fml.LogicalSide: the logical side an event runs on.
package net.minecraftforge.fml;

/** The logical side: client or server. */
public enum LogicalSide {
    /** The client logic. */
    CLIENT,
    /** The server logic. */
    SERVER;

    /** Whether this is the client side. */
    public boolean isClient() {
        return this == CLIENT;
    }
}
