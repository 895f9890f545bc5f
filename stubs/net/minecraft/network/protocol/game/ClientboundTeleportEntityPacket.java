// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (SRG names kept): tells clients where an entity is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** An entity's position for clients. */
public class ClientboundTeleportEntityPacket implements Packet<Object> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;

    /** The entity's current position. */
    public ClientboundTeleportEntityPacket(Entity e) {
        this.id = e.m_19879_();
        this.x = e.m_20185_();
        this.y = e.m_20186_();
        this.z = e.m_20189_();
    }
}
