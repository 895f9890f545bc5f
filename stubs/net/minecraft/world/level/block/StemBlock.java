// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StemBlock: Melon and pumpkin stems (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Melon and pumpkin stems. */
public class StemBlock extends BushBlock {
    /** A block of the settings. */
    public StemBlock(Properties properties) {
        super(properties);
    }
}
