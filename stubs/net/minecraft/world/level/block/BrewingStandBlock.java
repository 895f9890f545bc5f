// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BrewingStandBlock: Brewing stands (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Brewing stands. */
public class BrewingStandBlock extends Block {
    /** A block of the settings. */
    public BrewingStandBlock(Properties properties) {
        super(properties);
    }
}
