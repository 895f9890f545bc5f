// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.SignText (SRG names kept): the four lines of one face of a sign.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

/** An immutable face of sign text. */
public class SignText {
    private final Component[] messages;

    /** Four empty lines. */
    public SignText() {
        this(new Component[] {Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    /** getMessage: a line (the filtered text is the same here). */
    public Component m_277138_(int line, boolean filtered) {
        return messages[line];
    }

    /** setMessage: a copy with the line changed. */
    public SignText m_276913_(int line, Component text) {
        Component[] next = Arrays.copyOf(messages, messages.length);
        next[line] = text;
        return new SignText(next);
    }
}
