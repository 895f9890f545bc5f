// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem: the type the callers test for.
package net.minecraft.world.item;

public class CrossbowItem extends Item {

    /** Builds the item. */
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
