// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.ChiseledBookShelfBlock: Chiseled bookshelves (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Chiseled bookshelves. */
public class ChiseledBookShelfBlock extends Block {
    /** A block of the settings. */
    public ChiseledBookShelfBlock(Properties properties) {
        super(properties);
    }
}
