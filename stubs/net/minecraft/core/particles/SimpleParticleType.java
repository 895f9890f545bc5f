// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType: a particle kind that is its own options.
package net.minecraft.core.particles;

/** A particle without options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(String name) {
        super(name);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }
}
