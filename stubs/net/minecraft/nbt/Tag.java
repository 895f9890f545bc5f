// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (SRG names kept): an NBT value, with the type ids the game numbers them by.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT value. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    /** Matches any numeric type in contains(key, type). */
    int TAG_ANY_NUMERIC = 99;

    /** getId: this value's type id. */
    byte m_7060_();

    /** copy: a deep copy. */
    Tag m_6426_();

    /** getAsString: the value as text. */
    default String m_7916_() {
        return toString();
    }

    /** write: the binary payload (the stand-in's NbtIo uses it). */
    void m_6434_(DataOutput out) throws IOException;
}
