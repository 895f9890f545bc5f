// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (SRG names kept): colour, formats and click/hover events of a text.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** An immutable text style; unset values are null. */
public final class Style {
    /** The empty style. */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    /**
     * Unlike the game's Style, the colour is a plain Integer rather than a TextColor, and no
     * insertion text or font is kept, so applyTo, equals and hashCode never see those.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    /** withColor(format) */
    public Style m_131140_(ChatFormatting f) {
        return m_178520_(f == null ? null : f.m_126665_());
    }

    /** withColor(rgb) */
    public Style m_178520_(Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withBold */
    public Style m_131136_(Boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withItalic */
    public Style m_131155_(Boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean v) {
        return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e);
    }

    /** applyFormat: a colour replaces the colour; a format switches itself on; RESET clears. */
    public Style m_131157_(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return f_131099_;
        if (f.m_126664_()) return m_178520_(f.m_126665_());
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            default -> this;
        };
    }

    /** applyTo: this style's set values over {@code parent}'s. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Style s)) return false;
        return Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }
}
