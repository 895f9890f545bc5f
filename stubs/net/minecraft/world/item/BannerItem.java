// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BannerItem (SRG names kept): a banner item and its base colour.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {

    private final DyeColor color;

    /** Builds the item of a banner block of a colour. */
    public BannerItem(Block block, DyeColor color, Properties properties) {
        super(block, properties);
        this.color = color;
    }

    /** getColor. */
    public DyeColor m_40545_() { return color; }
}
