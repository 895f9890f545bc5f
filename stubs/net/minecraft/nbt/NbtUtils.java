// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtUtils (SRG names kept): UUIDs as four-int arrays.
package net.minecraft.nbt;

import java.util.UUID;

/** NBT conversions. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** createUUID: the UUID as an int array of four, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID: back from an int array of four. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4, but found " + tag);
        }
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
