// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag (SRG names kept): keeps one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long NBT value. */
public class LongTag extends NumericTag {
    private final long data;

    /** A tag of the value. */
    public LongTag(long data) {
        this.data = data;
    }

    /** valueOf */
    public static LongTag m_128882_(long v) {
        return new LongTag(v);
    }

    @Override public byte m_7060_() { return 4; }
    @Override public LongTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); }
}
