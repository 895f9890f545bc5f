// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameType: the game modes.
package net.minecraft.world.level;

/** A game mode. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
