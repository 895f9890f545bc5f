// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LecternBlock: Lecterns (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Lecterns. */
public class LecternBlock extends Block {
    /** A block of the settings. */
    public LecternBlock(Properties properties) {
        super(properties);
    }
}
