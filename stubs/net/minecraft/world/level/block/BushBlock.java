// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BushBlock: Plants standing on the ground (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Plants standing on the ground. */
public class BushBlock extends Block {
    /** A block of the settings. */
    public BushBlock(Properties properties) {
        super(properties);
    }
}
