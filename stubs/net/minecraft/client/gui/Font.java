// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (SRG names kept): measures and wraps text with a plain per-character width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The text font. */
public class Font {
    /** Width of one character, in pixels. */
    private static final int CHAR_WIDTH = 6;

    /** width: pixels of the text; a formatting code (section sign and its letter) takes none. */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int chars = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                chars++;
            }
        }
        return chars * CHAR_WIDTH;
    }

    /** width of a laid-out line. */
    public int m_92724_(FormattedCharSequence line) {
        return m_92895_(line.text());
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** split: the text wrapped into lines of at most the width, breaking at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        while (!rest.isEmpty()) {
            String fit = m_92834_(rest, maxWidth);
            if (fit.isEmpty()) fit = rest.substring(0, 1);
            if (fit.length() < rest.length()) {
                int space = fit.lastIndexOf(' ');
                if (space > 0) fit = fit.substring(0, space);
            }
            lines.add(FormattedCharSequence.of(fit));
            rest = rest.substring(fit.length()).stripLeading();
        }
        return lines;
    }
}
