// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist: the physical side (client or dedicated server).
package net.minecraftforge.api.distmarker;

/** The physical distribution the game runs as. */
public enum Dist {
    /** The game client. */
    CLIENT,
    /** The dedicated server. */
    DEDICATED_SERVER;

    /** Whether this is the client. */
    public boolean isClient() {
        return this == CLIENT;
    }
}
