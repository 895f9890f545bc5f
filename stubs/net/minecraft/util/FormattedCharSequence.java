// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence: a line of styled text, kept as its plain string.
package net.minecraft.util;

/** A laid-out line of text. */
public interface FormattedCharSequence {
    /** The plain text of the line (the stand-in's way of reading it back). */
    String text();

    /** A line of the given plain text. */
    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
