// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag (SRG names kept): keeps one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double NBT value. */
public class DoubleTag extends NumericTag {
    private final double data;

    /** A tag of the value. */
    public DoubleTag(double data) {
        this.data = data;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double v) {
        return new DoubleTag(v);
    }

    @Override public byte m_7060_() { return 6; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }
}
