// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag (SRG names kept): keeps a int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A int[] NBT value. */
public class IntArrayTag implements Tag {
    private int[] data;

    /** A tag holding the array. */
    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** getAsArray: the array held. */
    public int[] m_128648_() {
        return data;
    }

    @Override public byte m_7060_() { return 11; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
