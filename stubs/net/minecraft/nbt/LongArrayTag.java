// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag (SRG names kept): keeps a long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A long[] NBT value. */
public class LongArrayTag implements Tag {
    private long[] data;

    /** A tag holding the array. */
    public LongArrayTag(long[] data) {
        this.data = data;
    }

    /** getAsArray: the array held. */
    public long[] m_128851_() {
        return data;
    }

    @Override public byte m_7060_() { return 12; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
