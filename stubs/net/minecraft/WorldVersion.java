// Stand-in for Minecraft 1.20.1's net.minecraft.WorldVersion (SRG names kept): a game version's name.
package net.minecraft;

/** The version of the game. */
@FunctionalInterface
public interface WorldVersion {
    /** getName, e.g. "1.20.1". */
    String m_132493_();
}
