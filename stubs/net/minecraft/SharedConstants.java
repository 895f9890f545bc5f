// Stand-in for Minecraft 1.20.1's net.minecraft.SharedConstants (SRG names kept): the game's version.
package net.minecraft;

/** Game constants. */
public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.20.1";

    private SharedConstants() {
    }

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return VERSION;
    }
}
