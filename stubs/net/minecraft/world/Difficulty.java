// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty: the four game difficulties.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
