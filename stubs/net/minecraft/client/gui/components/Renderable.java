// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Renderable (SRG names kept): something a screen draws.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** A GUI element that is drawn. */
public interface Renderable {
    /** render. */
    void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
