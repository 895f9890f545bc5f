// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState: world generation's noise state (superflat needs none).
package net.minecraft.world.level.levelgen;

/** The generator's random state. */
public final class RandomState {
}
