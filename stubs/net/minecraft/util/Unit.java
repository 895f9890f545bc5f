// Stand-in for Minecraft 1.20.1's net.minecraft.util.Unit: the single-value type used as a ticket key.
package net.minecraft.util;

/** The one value. */
public enum Unit {
    INSTANCE
}
