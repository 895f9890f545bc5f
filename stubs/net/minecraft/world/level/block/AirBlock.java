// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AirBlock: the empty block.
package net.minecraft.world.level.block;

/** Air. */
public class AirBlock extends Block {
    /** Air of the settings. */
    public AirBlock(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isAirBlock() {
        return true;
    }
}
