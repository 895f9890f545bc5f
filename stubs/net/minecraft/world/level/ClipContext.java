// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext (SRG names kept): a ray from one point to another and which shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray trace's settings. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    /** A ray between the points. */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** getFrom */
    public Vec3 m_45702_() {
        return from;
    }

    /** getTo */
    public Vec3 m_45693_() {
        return to;
    }

    /** getBlockShape: the shape of the state that stops this ray. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        // Collider, outline and visual shapes are all the collision shape here.
        return state.m_60812_(level, pos);
    }

    /** Which block shapes stop the ray. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
