// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag (SRG names kept): keeps one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte NBT value. */
public class ByteTag extends NumericTag {
    private final byte data;

    /** A tag of the value. */
    public ByteTag(byte data) {
        this.data = data;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte v) {
        return new ByteTag(v);
    }

    @Override public byte m_7060_() { return 1; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }
}
