// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem: the type the callers test for.
package net.minecraft.world.item;

public class BowItem extends Item {

    /** Builds the item. */
    public BowItem(Properties properties) {
        super(properties);
    }
}
