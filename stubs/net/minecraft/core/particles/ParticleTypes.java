// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes (SRG names kept): the particle kinds callers name.
package net.minecraft.core.particles;

/** Particle kinds. */
public final class ParticleTypes {
    /** BLOCK, under the readable name its caller uses. */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    /** SOUL */
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("soul");

    private ParticleTypes() {
    }
}
