// Stand-in for Minecraft 1.20.1's net.minecraft.util.StringRepresentable (SRG names kept): a value with its serialized name.
package net.minecraft.util;

/** A value written by name (block state properties, NBT). */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
