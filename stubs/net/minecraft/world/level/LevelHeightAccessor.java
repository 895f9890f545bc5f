// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor (SRG names kept): a level's build height range.
package net.minecraft.world.level;

/** The vertical bounds of a level. */
public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight */
    int m_151558_();
}
