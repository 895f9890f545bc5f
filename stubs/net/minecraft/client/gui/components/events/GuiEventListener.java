// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener (SRG names kept): something on a screen that takes input.
package net.minecraft.client.gui.components.events;

/** A GUI element that takes input. */
public interface GuiEventListener {
    /** mouseClicked: true when the click was handled; by default it is not. */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }
}
