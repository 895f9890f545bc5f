// Stand-in for Forge's net.minecraftforge.items.IItemHandler: an inventory as numbered slots.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory of slots. */
public interface IItemHandler {
    /** How many slots there are. */
    int getSlots();

    /** The stack in a slot (not to be modified). */
    ItemStack getStackInSlot(int slot);
}
