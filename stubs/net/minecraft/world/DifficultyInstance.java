// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: the difficulty in force at a place and time.
package net.minecraft.world;

public class DifficultyInstance {

    /** The difficulty at a place: the game's difficulty, the day time, the chunk's inhabited time and the moon's brightness. */
    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
    }
}
