// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.WallBlock: Walls (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Walls. */
public class WallBlock extends Block {
    /** A block of the settings. */
    public WallBlock(Properties properties) {
        super(properties);
    }
}
