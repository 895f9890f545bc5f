// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag (SRG names kept): a number tag read as any numeric type.
package net.minecraft.nbt;

/** A numeric NBT value. */
public abstract class NumericTag implements Tag {
    /** getAsLong */
    public abstract long m_7046_();
    /** getAsInt */
    public abstract int m_7047_();
    /** getAsByte */
    public byte m_7063_() { return (byte) m_7047_(); }
    /** getAsDouble */
    public abstract double m_7061_();
    /** getAsFloat */
    public abstract float m_7057_();
    /** getAsNumber */
    public abstract Number m_8103_();

    @Override
    public String toString() {
        return String.valueOf(m_8103_());
    }

    @Override
    public String m_7916_() {
        return String.valueOf(m_8103_());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }
}
