// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DispenserBlock: Dispensers (callers test for it with instanceof).
package net.minecraft.world.level.block;

/** Dispensers. */
public class DispenserBlock extends Block {
    /** A block of the settings. */
    public DispenserBlock(Properties properties) {
        super(properties);
    }
}
