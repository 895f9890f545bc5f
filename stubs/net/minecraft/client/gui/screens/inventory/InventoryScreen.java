// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.InventoryScreen (SRG names kept): its entity preview; drawing draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/** The player inventory screen. */
public class InventoryScreen {
    /** renderEntityInInventoryFollowsMouse: draws the entity facing the cursor. */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
                                 LivingEntity entity) {
    }
}
