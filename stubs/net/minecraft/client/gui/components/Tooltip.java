// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Tooltip (SRG names kept): keeps its text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's tooltip. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create: a tooltip showing the given text. */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }
}
