// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (SRG names kept): a block's shape as a list of boxes in block-local space.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape made of boxes (0..1 block-local coordinates). */
public class VoxelShape {
    /** The empty shape (no collision). */
    public static final VoxelShape EMPTY = new VoxelShape(List.of());
    /** The full block. */
    public static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    /** A shape of the given boxes. */
    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** Readable isEmpty. */
    public boolean isEmpty() {
        return m_83281_();
    }

    /** bounds: the box around every part. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.m_82367_(a);
        return b;
    }

    /** clip: the nearest hit of the segment on this shape placed at {@code pos}, or null. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z).m_122424_(), pos, true);
            }
            Vec3 hit = box.m_82371_(from, to).orElse(null);
            if (hit == null) continue;
            double d = hit.m_82557_(from);
            if (d < bestDist) {
                bestDist = d;
                best = new BlockHitResult(hit, face(box, hit), pos, false);
            }
        }
        return best;
    }

    // The face of the box the hit point lies on.
    private static Direction face(AABB b, Vec3 p) {
        double eps = 1.0E-7;
        if (Math.abs(p.x - b.f_82288_) < eps) return Direction.WEST;
        if (Math.abs(p.x - b.f_82291_) < eps) return Direction.EAST;
        if (Math.abs(p.y - b.f_82289_) < eps) return Direction.DOWN;
        if (Math.abs(p.y - b.f_82292_) < eps) return Direction.UP;
        if (Math.abs(p.z - b.f_82290_) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
