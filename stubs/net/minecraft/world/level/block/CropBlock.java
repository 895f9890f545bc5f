// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock: Crops (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Crops. */
public class CropBlock extends BushBlock {
    /** A block of the settings. */
    public CropBlock(Properties properties) {
        super(properties);
    }
}
