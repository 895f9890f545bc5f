// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel: a level that world generation writes to.
package net.minecraft.world.level;

/** A level world generation writes to (the server level here). */
public interface WorldGenLevel extends ServerLevelAccessor {
}
