// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (SRG names kept): block states and block entities by position, and ray traces through them.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something holding blocks. */
public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState */
    FluidState m_6425_(BlockPos pos);

    /** clip: the first block the context's ray hits, or a miss at its end. */
    default BlockHitResult m_45547_(ClipContext ctx) {
        return m_151361_(ctx.m_45702_(), ctx.m_45693_(), ctx, (c, pos) -> {
            BlockState state = m_8055_(pos);
            return m_45558_(c.m_45702_(), c.m_45693_(), pos, c.m_45694_(state, this, pos), state);
        }, c -> {
            Vec3 d = c.m_45702_().m_82546_(c.m_45693_());
            return BlockHitResult.m_82426_(c.m_45693_(), Direction.getNearest(d.x, d.y, d.z), BlockPos.m_274446_(c.m_45693_()));
        });
    }

    /** clipWithInteractionOverride: the hit of the segment on the shape at the position, or null. */
    default BlockHitResult m_45558_(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.m_83220_(from, to, pos);
    }

    /** traverseBlocks: visits each block the segment passes through in order until the visitor returns non-null. */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visit, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(ctx);
        // Grid walk (Amanatides-Woo) over the unit cells the segment crosses.
        int x = Mth.m_14107_(from.x), y = Mth.m_14107_(from.y), z = Mth.m_14107_(from.z);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos(x, y, z);
        T r = visit.apply(ctx, cur.m_7949_());
        if (r != null) return r;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) {
                y += sy; ty += tdy;
            } else {
                z += sz; tz += tdz;
            }
            r = visit.apply(ctx, cur.m_122178_(x, y, z).m_7949_());
            if (r != null) return r;
        }
        return onMiss.apply(ctx);
    }
}
