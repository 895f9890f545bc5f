// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BarrelBlock: Barrels (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Barrels. */
public class BarrelBlock extends Block {
    /** A block of the settings. */
    public BarrelBlock(Properties properties) {
        super(properties);
    }
}
