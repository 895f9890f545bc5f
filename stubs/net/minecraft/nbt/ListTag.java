// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (SRG names kept): a list of NBT values of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of NBT values, all of the first element's type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    /** An empty list. */
    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    private ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** getElementType */
    public int m_7264_() {
        return type;
    }

    // The game refuses an element of another type than the list's.
    private boolean accepts(Tag t) {
        if (t.m_7060_() == TAG_END) return false;
        if (type == TAG_END) {
            type = t.m_7060_();
            return true;
        }
        return type == t.m_7060_();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag t) {
        Tag old = list.get(i);
        if (list.size() == 1) type = TAG_END;
        if (!accepts(t)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
        }
        list.set(i, t);
        return old;
    }

    @Override
    public void add(int i, Tag t) {
        if (!accepts(t)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type);
        }
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    /** getCompound(i): the compound there, or a new empty one. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getInt(i): the int there, or 0. */
    public int m_128763_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntTag n ? n.m_7047_() : 0;
    }

    /** getString(i): the element as text, or "". */
    public String m_128778_(int i) {
        return i >= 0 && i < list.size() ? list.get(i).m_7916_() : "";
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public String toString() {
        return list.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
