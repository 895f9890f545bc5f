// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu: the menu of a player's own inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {

    private final Inventory inventory;

    /** Builds the menu over a player's inventory. */
    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }
}
