// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (SRG names kept): the drawing surface; drawing draws nothing.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** The GUI drawing surface. */
public class GuiGraphics {
    /** fill: a coloured rectangle. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** drawString: gives the x where the text ends. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // Unlike the game, which adds one pixel to the returned x when shadow is set, this ignores
        // the shadow.
        return x + font.m_92895_(text);
    }

    /** drawString of a laid-out line: gives the x where the text ends. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    /** drawCenteredString. */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
    }

    /** renderItem. */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderComponentTooltip. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}
