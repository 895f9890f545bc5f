// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceBlock: Fences (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Fences. */
public class FenceBlock extends Block {
    /** A block of the settings. */
    public FenceBlock(Properties properties) {
        super(properties);
    }
}
