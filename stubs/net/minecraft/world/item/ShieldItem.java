// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShieldItem: the type the callers test for.
package net.minecraft.world.item;

public class ShieldItem extends Item {

    /** Builds the item. */
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
