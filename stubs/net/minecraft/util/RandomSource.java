// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (SRG names kept): a random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/** Random numbers. */
public interface RandomSource {
    /** create: a fresh, randomly seeded source. */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextDouble in [0, 1). */
    double m_188500_();

    /** nextFloat in [0, 1). */
    float m_188501_();

    /** nextBoolean */
    boolean m_188499_();

    /** The plain implementation over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
    }
}
