// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (SRG names kept): the maths helpers callers use.
package net.minecraft.util;

/** Maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** floor of a double, as an int. */
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** Readable floor, as some callers name it. */
    public static int floor(double v) {
        return m_14107_(v);
    }
}
