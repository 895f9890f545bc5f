// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractFurnaceBlock: Furnaces (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Furnaces. */
public abstract class AbstractFurnaceBlock extends Block {
    /** A block of the settings. */
    protected AbstractFurnaceBlock(Properties properties) {
        super(properties);
    }
}
