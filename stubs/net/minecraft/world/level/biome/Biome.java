// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: a biome (the superflat levels are all plains).
package net.minecraft.world.level.biome;

/** A biome; its id comes from the biome registry. */
public class Biome {
}
