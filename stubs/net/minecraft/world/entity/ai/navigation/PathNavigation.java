// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation (SRG names kept): records where the mob was sent; no path is searched.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {

    protected final Mob mob;
    @Nullable private BlockPos targetPos;
    @Nullable private Entity targetEntity;
    private double speedModifier;
    @Nullable private Path path;

    /** Builds the navigation of a mob. */
    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo(x, y, z, speed): keeps the destination and speed. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetPos = BlockPos.m_274561_(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    /** moveTo(entity, speed): keeps the entity to follow and the speed. */
    public boolean m_5624_(Entity entity, double speed) {
        this.targetPos = entity.m_20183_();
        this.targetEntity = entity;
        this.speedModifier = speed;
        return true;
    }

    /** stop: forgets the destination. */
    public void m_26573_() {
        this.targetPos = null;
        this.targetEntity = null;
        this.path = null;
    }

    /** isDone: no destination, or the mob stands on it. */
    public boolean m_26571_() {
        return targetPos == null || mob.m_20183_().equals(currentTarget());
    }

    /** isInProgress. */
    public boolean m_26572_() { return !m_26571_(); }

    /** getTargetPos: where the mob was last sent. */
    @Nullable
    public BlockPos m_26567_() { return targetPos == null ? null : currentTarget(); }

    /** getPath: the path last given to {@link #moveTo(Path, double)}; none is computed here. */
    @Nullable
    public Path m_26570_() { return path; }

    /** The followed entity's current block, else the kept destination. */
    private BlockPos currentTarget() {
        return targetEntity != null && !targetEntity.m_213877_() ? targetEntity.m_20183_() : targetPos;
    }

    /** createPath under its Mojang name (climb/RecruitClimbManager calls it): no path is searched. */
    @Nullable
    public Path createPath(BlockPos target, int accuracy) { return null; }

    /** moveTo(path, speed) under its Mojang name: keeps the path and heads for its target. */
    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) return false;
        this.path = path;
        this.targetPos = path.m_77406_();
        this.targetEntity = null;
        this.speedModifier = speed;
        return true;
    }

    /** getPath under its Mojang name. */
    @Nullable
    public Path getPath() { return m_26570_(); }

    /** stop under its Mojang name. */
    public void stop() { m_26573_(); }
}
