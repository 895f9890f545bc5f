// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket (SRG names kept): tells a client the state of one block.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block's state for clients. */
public class ClientboundBlockUpdatePacket implements Packet<Object> {
    private final BlockPos pos;
    private final BlockState state;

    /** The block's current state in the level. */
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this.pos = pos;
        this.state = level.m_8055_(pos);
    }
}
