// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StainedGlassPaneBlock: Stained glass panes (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Stained glass panes. */
public class StainedGlassPaneBlock extends IronBarsBlock {
    /** A block of the settings. */
    public StainedGlassPaneBlock(Properties properties) {
        super(properties);
    }
}
