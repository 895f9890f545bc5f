// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.BlockParticleOption: a block particle and its block state.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Block-textured particle options. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    /** Options of the kind showing the state. */
    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override
    public ParticleType<BlockParticleOption> m_6012_() {
        return type;
    }
}
