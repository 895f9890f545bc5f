// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.IronBarsBlock: Iron bars and glass panes (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Iron bars and glass panes. */
public class IronBarsBlock extends Block {
    /** A block of the settings. */
    public IronBarsBlock(Properties properties) {
        super(properties);
    }
}
