// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (SRG names kept): numbered slots of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    /** getContainerSize. */
    int m_6643_();

    /** getItem. */
    ItemStack m_8020_(int slot);

    /** setItem. */
    void m_6836_(int slot, ItemStack stack);

    /** removeItem: takes up to {@code amount} from the slot. */
    ItemStack m_7407_(int slot, int amount);

    /** setChanged. */
    void m_6596_();
}
