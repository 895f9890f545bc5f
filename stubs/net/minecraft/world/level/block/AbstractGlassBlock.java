// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractGlassBlock: Glass-like blocks (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Glass-like blocks. */
public abstract class AbstractGlassBlock extends Block {
    /** A block of the settings. */
    protected AbstractGlassBlock(Properties properties) {
        super(properties);
    }
}
