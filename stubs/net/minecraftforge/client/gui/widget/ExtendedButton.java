// Stand-in for Forge's net.minecraftforge.client.gui.widget.ExtendedButton: a plain button (Forge only changes its drawing).
package net.minecraftforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button whose press runs its action. */
public class ExtendedButton extends Button {
    /**
     * @param xPos        left
     * @param yPos        top
     * @param width       width
     * @param height      height
     * @param displayString the label
     * @param handler     what a press runs
     */
    public ExtendedButton(int xPos, int yPos, int width, int height, Component displayString, OnPress handler) {
        super(xPos, yPos, width, height, displayString, handler);
    }
}
