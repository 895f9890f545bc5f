// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType: a particle kind by name.
package net.minecraft.core.particles;

/** A particle kind. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    ParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
