// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.JukeboxBlock: Jukeboxes (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Jukeboxes. */
public class JukeboxBlock extends Block {
    /** A block of the settings. */
    public JukeboxBlock(Properties properties) {
        super(properties);
    }
}
