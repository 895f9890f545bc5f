// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions: what a particle is (nothing is drawn here).
package net.minecraft.core.particles;

/** A particle with its options. */
public interface ParticleOptions {
    /** getType */
    ParticleType<?> m_6012_();
}
