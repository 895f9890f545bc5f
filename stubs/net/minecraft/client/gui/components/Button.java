// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Button (SRG names kept): a click or press runs its action.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A clickable button. */
public class Button extends AbstractWidget {
    /** What a press does (onPress). */
    protected final OnPress f_93717_;

    /** Creates a button with the given bounds, text and action. */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    /** onClick: a click presses the button. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    /** onPress: runs the button's action. */
    public void m_5691_() {
        this.f_93717_.m_93750_(this);
    }

    /** A button's action. */
    @FunctionalInterface
    public interface OnPress {
        /** onPress. */
        void m_93750_(Button button);
    }
}
