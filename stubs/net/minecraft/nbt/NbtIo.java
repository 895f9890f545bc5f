// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (SRG names kept): gzipped binary NBT files, as saved data is stored.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes compressed NBT files. */
public final class NbtIo {
    private NbtIo() {
    }

    /** readCompressed: the root compound of a gzipped NBT file. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return m_128939_(in);
        }
    }

    /** readCompressed: the root compound of a gzipped NBT stream. */
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) read(in, type);
    }

    /** writeCompressed: the compound as a gzipped NBT file with an empty root name. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.m_6434_(out);
        }
    }

    private static Tag read(DataInput in, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            // The game reads this as a ShortTag; this stub makes an IntTag, so the loaded tag
            // reports type 3, not 2.
            case Tag.TAG_SHORT: return IntTag.m_128679_(in.readShort()); // no short tags are written here
            case Tag.TAG_INT: return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: return LongTag.m_128882_(in.readLong());
            // The game makes a FloatTag here; this stub makes a DoubleTag reporting type 6.
            case Tag.TAG_FLOAT: return DoubleTag.m_128500_(in.readFloat()); // nor floats
            case Tag.TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(read(in, elem));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    c.m_128365_(key, read(in, t));
                }
                return c;
            }
            // Byte arrays (type 7) also land here and throw, whereas the game reads them as a
            // ByteArrayTag.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
