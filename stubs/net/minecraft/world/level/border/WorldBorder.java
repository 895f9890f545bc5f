// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder (SRG names kept): a square border by centre and size.
package net.minecraft.world.level.border;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The world border. */
public class WorldBorder {
    // The default border: centred on the origin, 59,999,968 blocks wide.
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7;

    /** getMinX */
    public double m_61955_() { return centerX - size / 2; }
    /** getMinZ */
    public double m_61956_() { return centerZ - size / 2; }
    /** getMaxX */
    public double m_61957_() { return centerX + size / 2; }
    /** getMaxZ */
    public double m_61958_() { return centerZ + size / 2; }

    /** isWithinBounds(chunk) */
    public boolean m_61927_(ChunkPos pos) {
        return pos.m_45608_() + 1 > m_61955_() && pos.m_45604_() < m_61957_()
                && pos.m_45609_() + 1 > m_61956_() && pos.m_45605_() < m_61958_();
    }

    /** getCollisionShape: the inside as a box. */
    public VoxelShape m_61946_() {
        return new VoxelShape(List.of(new AABB(m_61955_(), Double.NEGATIVE_INFINITY, m_61956_(),
                m_61957_(), Double.POSITIVE_INFINITY, m_61958_())));
    }
}
