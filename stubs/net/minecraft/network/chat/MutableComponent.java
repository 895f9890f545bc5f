// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (SRG names kept): a component whose style and siblings can change.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** A text with a style and appended siblings. */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    /** A component of the plain text. */
    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String contents() {
        return text;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    /** setStyle */
    public MutableComponent m_6270_(Style s) {
        this.style = s;
        return this;
    }

    /** append a component. */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    /** withStyle(operator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        return m_6270_(op.apply(style));
    }

    /** withStyle(style): the given style over the current one. */
    public MutableComponent m_130948_(Style s) {
        return m_6270_(s.m_131146_(style));
    }

    /** withStyle(formats) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.m_131157_(f);
        return m_6270_(s);
    }

    /** withStyle(format) */
    public MutableComponent m_130940_(ChatFormatting f) {
        return m_6270_(style.m_131157_(f));
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.siblings.equals(siblings) && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, siblings, style);
    }
}
