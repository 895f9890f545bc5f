// Stand-in for Forge's net.minecraftforge.items.IItemHandlerModifiable: an inventory whose slots can be set.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory of slots that can be set directly. */
public interface IItemHandlerModifiable extends IItemHandler {
    /** Puts a stack in a slot. */
    void setStackInSlot(int slot, ItemStack stack);
}
