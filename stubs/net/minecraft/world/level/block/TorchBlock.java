// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TorchBlock: Standing torches (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Standing torches. */
public class TorchBlock extends Block {
    /** A block of the settings. */
    public TorchBlock(Properties properties) {
        super(properties);
    }
}
