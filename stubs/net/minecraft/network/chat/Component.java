// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (SRG names kept): chat text with siblings and style; getString() is the plain text.
package net.minecraft.network.chat;

import java.util.List;

/** A chat text. */
public interface Component {
    /** getString: the plain text of this component and its siblings. */
    default String getString() {
        StringBuilder sb = new StringBuilder(contents());
        for (Component c : m_7360_()) sb.append(c.getString());
        return sb.toString();
    }

    /** The component's own text, without siblings (the stand-in keeps contents as plain text). */
    String contents();

    /** getStyle */
    Style m_7383_();

    /** getSiblings */
    List<Component> m_7360_();

    /** copy: a mutable copy with the same text, style and siblings. */
    default MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(contents());
        c.m_6270_(m_7383_());
        for (Component s : m_7360_()) c.m_7220_(s);
        return c;
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
