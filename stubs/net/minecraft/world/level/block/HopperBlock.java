// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.HopperBlock: Hoppers (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Hoppers. */
public class HopperBlock extends Block {
    /** A block of the settings. */
    public HopperBlock(Properties properties) {
        super(properties);
    }
}
