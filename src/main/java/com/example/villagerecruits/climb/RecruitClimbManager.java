package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.ClimbLadderData;
import com.example.villagerecruits.events.FarmerCropSafety;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.VRTeleport;
import com.mojang.logging.LogUtils;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Lets recruits scale tall walls / sheer cliffs. Stuck detection + ladder pillar.
 *
 * <p>Resolves the going-to destination itself (combat target &gt; shouldMovePos
 * &gt; owner &gt; group leader &gt; hold &gt; nav path).
 */
public final class RecruitClimbManager {
    /**
     * Static-only holder; never instantiated.
     */
    private RecruitClimbManager() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Squared horizontal movement per tick above which the recruit counts as moving. */
    private static final double MOVE_EPS_SQR = 0.0009; // 0.03 blocks
    /** Ticks between ground path recomputations while in walk-mode. */
    private static final int WALK_REPATH_PERIOD = 10;
    /** Max horizontal distance between a path end and its target for a climb hand-off. */
    private static final double CLIMB_ENGAGE_HORIZ = 3.5;
    /** Topping ticks after which the recruit is teleported onto the ledge. */
    private static final int TOP_SETTLE_TICKS = 6;

    /** Per-recruit climb runtime state. */
    private static final class ClimbState {
        boolean climbing;
        /** true = descending a drop, false = ascending a wall. */
        boolean descending;
        int stuckTicks;
        double climbStartY;
        int toppingTicks;
        /** Set when at a capped ceiling -> we dig up & out instead of laddering. */
        BlockPos tunnelExit;
        /** Sim tick before which we stay disabled after climbing or a give-up. */
        int giveUpUntil;
        /**
         * Sim tick until which we prefer the NAV PATH to walk around fences
         * instead of laddering.
         */
        int walkUntil;
        /** Cached ground path around an obstacle while in walk-mode. */
        Path walkPath;
        /** Next sim tick to recompute the ground path. */
        int walkPathAt;
        /** Last sampled position to tell real movement from standing still. */
        double lastX, lastZ;
        boolean hasLast;

    }

    /** Weak-keyed so despawned recruits drop out automatically. */
    private static final WeakHashMap<AbstractRecruitEntity, ClimbState> STATES = new WeakHashMap<>();

    public static void serverTick(AbstractRecruitEntity recruit) {
        var cfg = VRConfig.COMMON;
        if (!cfg.CLIMB_ENABLED.get()) return;
        if (!(recruit.level() instanceof ServerLevel level)) return;
        // Riding, carrying, dying or swimming recruits lose all climb state, so they restart fresh
        // afterwards.
        if (recruit.isPassenger() || recruit.isVehicle()
                || recruit.isDeadOrDying() || recruit.isInWater() || recruit.isInLava()) {
            STATES.remove(recruit);
            return;
        }

        // Workers standing on farmland never climb.
        if (recruit instanceof AbstractWorkerEntity && FarmerCropSafety.isOnFarmland(recruit)) {
            if (STATES.containsKey(recruit)) {
                stopClimbing(recruit, STATES.get(recruit));
            }
            return;
        }

        ClimbState st = STATES.computeIfAbsent(recruit, r -> new ClimbState());
        Destination destination = resolveDestination(recruit);
        if (destination == null) {
            // With no destination, every progress counter is cleared so stale stuck time cannot
            // trigger a climb once a new destination appears.
            if (st.climbing) stopClimbing(recruit, st);
            st.stuckTicks = 0;
            st.walkUntil = 0;
            st.walkPath = null;
            st.hasLast = false;
            return;
        }
        Vec3 dest = destination.pos();
        boolean followingLeader = destination.leaderFollow();

        double dx = dest.x - recruit.getX();
        double dz = dest.z - recruit.getZ();
        double horizDist = Math.sqrt(dx * dx + dz * dz);

        // Horizontally close: only a large vertical difference with a wall or drop
        // right beside us keeps the climb going; otherwise we have arrived.
        Direction dir;
        double dyDest = dest.y - recruit.getY();
        // Within 1.5 blocks horizontally, the destination direction is unreliable. A wall or drop
        // beside the recruit is searched instead, but only when more than 1.25 blocks of height
        // separate them.
        if (horizDist < 1.5) {
            Direction obstacle = Math.abs(dyDest) > 1.25
                    ? findVerticalObstacleDir(level, recruit.blockPosition(), dyDest > 0)
                    : null;
            if (obstacle == null) {
                if (st.climbing) stopClimbing(recruit, st);
                st.stuckTicks = 0;
                st.walkUntil = 0;
                st.walkPath = null;
                st.hasLast = false;
                return;
            }
            dir = obstacle;
        } else {
            // Dominant horizontal axis of the offset; dx=3, dz=-1 gives EAST.
            dir = Direction.getNearest(dx, 0, dz);
        }

        // Detection runs only while not yet climbing. Once climbing is set, later ticks go
        // straight to the ascend or descend step below.
        if (!st.climbing) {
            BlockPos feetNow = recruit.blockPosition();

            // Stuck = no horizontal progress since the last tick.
            boolean moving = true;
            // On the first sample after a reset there is no previous position, so the tick counts
            // as moving. A stale position therefore never inflates stuckTicks.
            if (st.hasLast) {
                double mx = recruit.getX() - st.lastX, mz = recruit.getZ() - st.lastZ;
                moving = mx * mx + mz * mz > MOVE_EPS_SQR;
            }
            st.lastX = recruit.getX();
            st.lastZ = recruit.getZ();
            st.hasLast = true;

            // Walk-around mode: keep following the ground nav path (not the raw
            // LoS direction) so we round the fence/building and resume naturally.
            if (recruit.tickCount < st.walkUntil) {
                // The ground path is recomputed at most every WALK_REPATH_PERIOD ticks to limit
                // pathfinding cost.
                if (st.walkPath == null || recruit.tickCount >= st.walkPathAt) {
                    st.walkPath = reachableGroundPath(recruit, dest, dir, feetNow);
                    st.walkPathAt = recruit.tickCount + WALK_REPATH_PERIOD;
                }
                if (st.walkPath != null) {
                    recruit.getNavigation().moveTo(st.walkPath, 1.15D);
                    // Only extend the walk window while we're actually making progress.
                    if (moving) st.walkUntil = recruit.tickCount + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    return;
                }
                // The walk window ends here, so the stuck and climb checks below run in this same
                // tick.
                st.walkUntil = 0; // no ground route -> fall through and evaluate climbing
                st.walkPath = null;
            }

            // Consecutive ticks without progress.
            if (moving) st.stuckTicks = 0;
            else st.stuckTicks++;

            // A two-high sturdy wall within two blocks ahead that takes ladders.
            BlockPos climbCol = findClimbColumn(level, feetNow, dir, 2);
            // Both the feet cell and the one above must accept a ladder, matching the two ladders
            // placed per step.
            boolean wall = climbCol != null
                    && canPlaceLadder(level, climbCol, dir) && canPlaceLadder(level, climbCol.above(), dir);
            double dy = dest.y - recruit.getY();
            // The descent needs the destination lower by more than the minimum drop and an actual
            // open drop ahead.
            boolean descentAhead = cfg.CLIMB_DESCEND_ENABLED.get()
                    && dy < -cfg.CLIMB_DESCEND_MIN_DROP.get()
                    && canDescendAhead(level, feetNow, dir, cfg.CLIMB_DESCEND_MIN_DROP.get());
            boolean cooldown = recruit.tickCount < st.giveUpUntil;
            if (cfg.CLIMB_DEBUG.get() && recruit.tickCount % 20 == 0)
                LOG.info("[VR-CLIMB] detect {} dir={} dist={} stuck={} wall={} down={} cd={}",
                        recruit.getUUID(), dir, String.format("%.1f", horizDist), st.stuckTicks, wall, descentAhead, cooldown);
            // Stuck at a fence or wall that can't be climbed: walk around it along
            // a ground path instead of laddering, unless we were fighting recently.
            if (cfg.CLIMB_WALK_AROUND_FENCES.get() && !cooldown && !wall && !descentAhead
                    && st.stuckTicks >= cfg.CLIMB_STUCK_TICKS.get()
                    && isFenceObstacle(level, feetNow, dir)
                    && !recentlyFighting(recruit, level)) {
                Path ground = reachableGroundPath(recruit, dest, dir, feetNow);
                if (ground != null) {
                    recruit.getNavigation().moveTo(ground, 1.15D);
                    st.walkUntil = recruit.tickCount + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    st.walkPath = ground;
                    st.walkPathAt = recruit.tickCount + WALK_REPATH_PERIOD;
                    st.stuckTicks = 0;
                    if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] FENCE-WALK-AROUND {}", recruit.getUUID());
                    return;
                }
                // No ground route: back off for a while.
                st.giveUpUntil = recruit.tickCount + 100;
                st.stuckTicks = 0;
                return;
            }
            // Climbing starts only after the stuck threshold, outside cooldown, and when a wall or
            // drop is actually there.
            if (cooldown || st.stuckTicks < cfg.CLIMB_STUCK_TICKS.get() || (!wall && !descentAhead)) return;

            // A ladderable wall takes precedence: descent is chosen only when there is no wall
            // ahead.
            boolean down = !wall;
            // The wall is measured at the block beyond the ladder column, i.e. the solid wall
            // itself, not the cell the ladder goes into.
            int obstacleH = down ? measureDrop(level, feetNow, dir) : measureWallHeightAt(level, climbCol.relative(dir), dir);

            // When following a group leader, don't climb a wall whose top is too far
            // above the leader.
            if (!down && followingLeader) {
                // Example: recruit at y=64 with a 6-high wall crests at 70. With the leader at 66
                // and CLIMB_MAX_ABOVE_LEADER 3, 70 > 69, so the climb is skipped and retried after
                // 200 ticks.
                double crestY = recruit.getY() + obstacleH;
                if (crestY > dest.y + cfg.CLIMB_MAX_ABOVE_LEADER.get()) {
                    st.stuckTicks = 0;
                    st.giveUpUntil = recruit.tickCount + 200;
                    if (cfg.CLIMB_DEBUG.get())
                        LOG.info("[VR-CLIMB] SKIP(above-leader) {} wallH={} crestY={} leaderY={}",
                                recruit.getUUID(), obstacleH, String.format("%.1f", crestY), String.format("%.1f", dest.y));
                    return;
                }
            }

            // Prefer going around tall walls/deep drops when a ground route exists,
            // and fall back to climbing only if none does.
            boolean tall = obstacleH > cfg.CLIMB_TALL_WALL_THRESHOLD.get()
                    || (!down && obstacleH > cfg.CLIMB_MAX_HEIGHT.get());
            if (cfg.CLIMB_PREFER_WALK_TALL.get() && tall) {
                Path ground = reachableGroundPath(recruit, dest, dir, feetNow);
                if (ground != null) {
                    recruit.getNavigation().moveTo(ground, 1.15D);
                    st.walkUntil = recruit.tickCount + cfg.CLIMB_WALKAROUND_COOLDOWN.get();
                    st.walkPath = ground;
                    st.walkPathAt = recruit.tickCount + WALK_REPATH_PERIOD;
                    st.stuckTicks = 0;
                    if (cfg.CLIMB_DEBUG.get())
                        LOG.info("[VR-CLIMB] WALK-AROUND {} {}={} (ground path found)", recruit.getUUID(), down ? "dropH" : "wallH", obstacleH);
                    return;
                }
                // No route -> fall through to the normal wall-climb engage below.
            }

            // Start height is recorded so the climbed and descended limits are measured from here.
            st.climbing = true;
            st.descending = down;
            st.climbStartY = recruit.getY();
            if (cfg.CLIMB_DEBUG.get())
                LOG.info("[VR-CLIMB] START{} {} at y={} dir={} h={}", down ? "-DOWN" : "", recruit.getUUID(),
                        String.format("%.1f", recruit.getY()), dir, obstacleH);
        }

        if (st.descending) {
            descentStep(level, recruit, st, dir, dest);
            return;
        }

        BlockPos feet = recruit.blockPosition();

        // Face the wall.
        recruit.setYRot(dir.toYRot());
        // Setting the previous yaw as well avoids an interpolated turn toward the wall.
        recruit.yRotO = recruit.getYRot();

        emitDigParticles(level, recruit, dir, feet);

        // Open, standable cell ahead: the top of the wall is reached.
        if (canStepOff(level, feet, dir)) {
            BlockPos ledge = feet.relative(dir);
            st.toppingTicks++;
            // Hop up for the first two ticks, then push forward onto the ledge.
            double hopUp = st.toppingTicks <= 2 ? 0.42 : 0.1;
            recruit.setDeltaMovement(dir.getStepX() * 0.35, hopUp, dir.getStepZ() * 0.35);
            recruit.hasImpulse = true;
            recruit.fallDistance = 0;
            // Done once standing on the ledge block itself.
            boolean onLedge = recruit.onGround()
                    && Mth.floor(recruit.getX()) == ledge.getX()
                    && Mth.floor(recruit.getZ()) == ledge.getZ();
            if (onLedge) {
                if (cfg.CLIMB_DEBUG.get())
                    LOG.info("[VR-CLIMB] TOP {} climbed={}", recruit.getUUID(), String.format("%.1f", recruit.getY() - st.climbStartY));
                // A short 15-tick cooldown keeps detection from re-engaging at the lip just
                // reached.
                st.giveUpUntil = recruit.tickCount + 15;
                stopClimbing(recruit, st);
                return;
            }
            // Still not on the ledge after a few ticks: teleport onto it.
            if (st.toppingTicks >= TOP_SETTLE_TICKS) {
                VRTeleport.hardTeleport(level, recruit, ledge.getX() + 0.5, ledge.getY(), ledge.getZ() + 0.5);
                recruit.setDeltaMovement(0.0D, 0.0D, 0.0D);
                recruit.fallDistance = 0;
                recruit.getNavigation().stop();
                if (cfg.CLIMB_DEBUG.get())
                    LOG.info("[VR-CLIMB] TOP-SETTLE {} onto {}", recruit.getUUID(), ledge);
                st.giveUpUntil = recruit.tickCount + 15;
                stopClimbing(recruit, st);
            }
            return;
        }
        // Wall continues above, so any earlier topping attempt is discarded.
        st.toppingTicks = 0;

        // Ceiling above the head: dig up through it to an exit.
        if (cfg.CLIMB_DIG_THROUGH.get() && (st.tunnelExit != null || !isPassable(level, feet.above(2)))) {
            if (st.tunnelExit == null) {
                // Dig budget is what remains of CLIMB_MAX_HEIGHT after the climb so far, never
                // below 2. For example, max 20 with 7.6 climbed floors to 7, leaving 13 blocks to
                // search.
                int budget = cfg.CLIMB_MAX_HEIGHT.get() - Mth.floor(recruit.getY() - st.climbStartY);
                st.tunnelExit = findCeilingExit(level, feet, Math.max(2, budget));
                if (st.tunnelExit == null) {
                    st.giveUpUntil = recruit.tickCount + 200;
                    if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] DIG-NOEXIT {}", recruit.getUUID());
                    stopClimbing(recruit, st);
                    return;
                }
                if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] DIG-START {} exit={}", recruit.getUUID(), st.tunnelExit);
            }
            tunnelStep(level, recruit, st, dir, st.tunnelExit);
            return;
        }

        // No ladder spot at the current cell ends the climb, with a 20-tick pause before
        // re-detection.
        if (!canPlaceLadder(level, feet, dir)) {
            st.giveUpUntil = recruit.tickCount + 20;
            if (cfg.CLIMB_DEBUG.get()) LOG.info("[VR-CLIMB] STOP(no-ladder) {}", recruit.getUUID());
            stopClimbing(recruit, st);
            return;
        }

        // Creep up with a small nudge toward the wall.
        double up = cfg.CLIMB_UP_SPEED.get();
        recruit.setDeltaMovement(dir.getStepX() * 0.15, up, dir.getStepZ() * 0.15);
        recruit.hasImpulse = true;
        // The upward velocity plus this reset means the climb itself never accumulates fall
        // damage.
        recruit.fallDistance = 0; // never take fall damage on a tall wall

        placeLadders(level, feet, dir);

        double climbed = recruit.getY() - st.climbStartY;
        // Leader-followers stop once they are too far above the leader.
        boolean aboveLeaderCap = followingLeader && recruit.getY() > dest.y + cfg.CLIMB_MAX_ABOVE_LEADER.get();
        // Ends the climb past CLIMB_MAX_HEIGHT above the start, or when a leader-follower is too
        // far above the leader.
        if (climbed > cfg.CLIMB_MAX_HEIGHT.get() || aboveLeaderCap) {
            recruit.getNavigation().stop();
            st.giveUpUntil = recruit.tickCount + 200; // ~10 s before trying again
            if (cfg.CLIMB_DEBUG.get())
                LOG.info("[VR-CLIMB] GIVEUP {} climbed={}{}", recruit.getUUID(), String.format("%.1f", climbed),
                        aboveLeaderCap ? " (above-leader cap)" : "");
            stopClimbing(recruit, st);
        }
    }

    /**
     * giveUpUntil is left alone so the cooldown set by the caller survives. climbStartY is
     * overwritten on the next start.
     */
    private static void stopClimbing(AbstractRecruitEntity recruit, ClimbState st) {
        st.climbing = false;
        st.descending = false;
        st.stuckTicks = 0;
        st.toppingTicks = 0;
        st.tunnelExit = null;
        // Reset walk-mode too.
        st.walkUntil = 0;
        st.walkPath = null;
        st.hasLast = false;
    }

    /**
     * Can the recruit step ONTO the cell at feet + dir: 2-block headroom there AND a
     * sturdy floor to stand on? False = there's still wall above, keep going.
     */
    private static boolean canStepOff(ServerLevel level, BlockPos feet, Direction dir) {
        BlockPos ahead = feet.relative(dir);
        if (!isPassable(level, ahead)) return false;
        if (!isPassable(level, ahead.above())) return false;
        BlockPos floor = ahead.below();
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    private static boolean isPassable(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState s = level.getBlockState(pos);
        // Anything without a collision shape counts as passable, not just air.
        return s.isAir() || s.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * The recruit's current real-world destination. {@code leaderFollow} marks
     * group-leader destinations, which cap how far above the leader a recruit climbs.
     */
    private record Destination(Vec3 pos, boolean leaderFollow) {}

    /**
     * The destination in priority order: live combat target, move position, owner
     * while following, group leader, hold position, then the end of the current nav
     * path. Null when there is none.
     */
    private static Destination resolveDestination(AbstractRecruitEntity recruit) {
        // Each source below is wrapped in its own catch, so a throwing source only skips to the
        // next one instead of cancelling the lookup.
        LivingEntity target = recruit.getTarget();
        if (target != null && target.isAlive()) {
            return new Destination(target.position(), false);
        }
        try {
            if (recruit.getShouldMovePos() && recruit.getMovePos() != null) {
                return new Destination(Vec3.atBottomCenterOf(recruit.getMovePos()), false);
            }
        } catch (Throwable ignored) {
            // fall through to the next source
        }
        try {
            if (recruit.getShouldFollow() || recruit.isFollowing()) {
                Player owner = recruit.getOwner();
                if (owner != null && owner.isAlive()) {
                    return new Destination(owner.position(), false);
                }
            }
        } catch (Throwable ignored) {
            // fall through to the next source
        }
        // Group members follow their leader.
        try {
            if (recruit.level() instanceof ServerLevel lvl) {
                VillageNPCGroupManager.NPCGroup group =
                        VillageNPCGroupManager.getGroupForRecruit(lvl, recruit.getUUID());
                // A leader is never its own destination, so it falls through to the later sources.
                if (group != null && group.leader != null && !group.leader.equals(recruit.getUUID())) {
                    Entity leader = lvl.getEntity(group.leader);
                    if (leader instanceof AbstractRecruitEntity le && le.isAlive()) {
                        // Only leader destinations set leaderFollow, which enables the
                        // above-leader caps.
                        return new Destination(le.position(), true);
                    }
                }
            }
        } catch (Throwable ignored) {
            // fall through to the next source
        }
        try {
            if (recruit.getShouldHoldPos() && recruit.getHoldPos() != null) {
                return new Destination(recruit.getHoldPos(), false);
            }
        } catch (Throwable ignored) {
            // fall through to the next source
        }
        try {
            var navPath = recruit.getNavigation().getPath();
            if (navPath == null) return null;
            BlockPos navTarget = navPath.getTarget();
            return navTarget == null ? null : new Destination(Vec3.atBottomCenterOf(navTarget), false);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Find the first two-high sturdy wall within {@code maxGap} blocks along
     * {@code dir} and return the cell just in front of it, where a ladder attaches
     * to the wall. Null when there is none.
     */
    private static BlockPos findClimbColumn(ServerLevel level, BlockPos feet, Direction dir, int maxGap) {
        for (int i = 1; i <= maxGap; i++) {
            BlockPos wallPos = feet.relative(dir, i);
            if (isSturdyFace(level, wallPos, dir.getOpposite())
                    && isSturdyFace(level, wallPos.above(), dir.getOpposite())) {
                // Returns the open cell before the wall. When the wall is adjacent (i=1) that is
                // the feet cell itself.
                return feet.relative(dir, i - 1);
            }
        }
        return null;
    }

    private static boolean isSturdyFace(ServerLevel level, BlockPos pos, Direction face) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, face);
    }

    /**
     * True when a fence or wall block lies within 2 blocks ahead, before any other
     * colliding block.
     */
    private static boolean isFenceObstacle(ServerLevel level, BlockPos feet, Direction dir) {
        for (int i = 1; i <= 2; i++) {
            BlockPos p = feet.relative(dir, i);
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            Block b = s.getBlock();
            // A fence or wall block is recognised by class, whatever its collision shape, before
            // any other blocker ends the scan.
            if (b instanceof FenceBlock || b instanceof WallBlock) return true;
            // Another colliding block first -> not a fence obstacle.
            if (!s.getCollisionShape(level, p).isEmpty()) return false;
        }
        return false;
    }

    /** True while the recruit is within the configured combat grace period. */
    private static boolean recentlyFighting(AbstractRecruitEntity recruit, ServerLevel level) {
        int grace = VRConfig.COMMON.STUCK_WATER_COMBAT_GRACE_TICKS.get();
        // A grace of zero or less disables the combat check entirely.
        return grace > 0
                && RecruitCombatActivity.recentCombat(recruit, level.getGameTime(), grace);
    }

    /**
     * Supported ladder spot: the wall ahead has a sturdy face and, with the ladder
     * trail on, the cell holds a ladder already or may be overwritten.
     */
    private static boolean canPlaceLadder(ServerLevel level, BlockPos pos, Direction dir) {
        // The wall ahead must offer a sturdy face for the ladder.
        BlockPos support = pos.relative(dir);
        if (!isSturdyFace(level, support, dir.getOpposite())) return false;
        // Without a ladder trail, only the wall face matters, since nothing is placed.
        if (!VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return true;
        net.minecraft.world.level.block.state.BlockState cur = level.getBlockState(pos);
        return cur.is(Blocks.LADDER) || isLadderReplaceable(level, pos, cur);
    }

    /**
     * Replaceable = air, blocks that can be replaced, or collision-free bushes
     * other than crops and stems.
     */
    private static boolean isLadderReplaceable(ServerLevel level, BlockPos pos,
                                               net.minecraft.world.level.block.state.BlockState cur) {
        if (cur.isAir() || cur.canBeReplaced()) return true;
        Block b = cur.getBlock();
        // Crops and stems are never replaced by ladders, even though they are bushes.
        if (b instanceof CropBlock || b instanceof StemBlock) return false;
        return b instanceof BushBlock && cur.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Horizontal direction to climb toward, checking all four sides: up = a two-high
     * sturdy wall directly beside; down = a drop beside that a descent can take.
     */
    private static Direction findVerticalObstacleDir(ServerLevel level, BlockPos feet, boolean ascend) {
        // Sides are checked in Direction.Plane.HORIZONTAL order, and the first match wins.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (ascend) {
                if (isSturdyFace(level, feet.relative(d), d.getOpposite())
                        && isSturdyFace(level, feet.relative(d).above(), d.getOpposite())) {
                    return d;
                }
            } else if (VRConfig.COMMON.CLIMB_DESCEND_ENABLED.get()
                    && canDescendAhead(level, feet, d, VRConfig.COMMON.CLIMB_DESCEND_MIN_DROP.get())) {
                return d;
            }
        }
        return null;
    }

    /**
     * True when the path ends within 3.5 blocks of the target horizontally, at most
     * CLIMB_MAX_HEIGHT + 1 blocks from it vertically, and a climbable wall or a
     * descendable drop lies between.
     */
    public static boolean canClimbFromPathEnd(AbstractRecruitEntity recruit, Path path, LivingEntity target) {
        var cfg = VRConfig.COMMON;
        if (!cfg.CLIMB_ENABLED.get() || path == null) return false;
        if (!(recruit.level() instanceof ServerLevel level)) return false;
        Node end = path.getEndNode();
        if (end == null) return false;
        double ex = end.x + 0.5, ez = end.z + 0.5;
        double hx = target.getX() - ex, hz = target.getZ() - ez;
        double horiz = Math.sqrt(hx * hx + hz * hz);
        // Below 0.1 the target sits above or below the end node and has no usable direction.
        // Beyond CLIMB_ENGAGE_HORIZ (3.5) it is too far for a hand-off.
        if (horiz < 0.1D || horiz > CLIMB_ENGAGE_HORIZ) return false;
        double dyv = target.getY() - end.y;
        // One block of slack over CLIMB_MAX_HEIGHT allows for the end node being a block off the
        // target's feet.
        if (Math.abs(dyv) > cfg.CLIMB_MAX_HEIGHT.get() + 1) return false;
        Direction dir = Direction.getNearest(hx, 0, hz);
        BlockPos endPos = new BlockPos(end.x, end.y, end.z);
        // Wall climb possible from the end node?
        BlockPos climbCol = findClimbColumn(level, endPos, dir, 2);
        if (climbCol != null && canPlaceLadder(level, climbCol, dir)
                && canPlaceLadder(level, climbCol.above(), dir)) {
            return true;
        }
        return cfg.CLIMB_DESCEND_ENABLED.get()
                && dyv < -cfg.CLIMB_DESCEND_MIN_DROP.get()
                && canDescendAhead(level, endPos, dir, cfg.CLIMB_DESCEND_MIN_DROP.get());
    }

    /** Height of the sturdy wall column starting at {@code wallBase}, capped at 128. */
    private static int measureWallHeightAt(ServerLevel level, BlockPos wallBase, Direction dir) {
        int h = 0;
        while (h < 128 && isSturdyFace(level, wallBase.above(h), dir.getOpposite())) h++;
        return h;
    }

    /**
     * Build a nav path that reaches the destination WITHOUT scaling the blocker: a
     * real route to {@code dest}, else an approach at ground level just past the
     * obstacle. Null when no such route exists.
     */
    private static Path reachableGroundPath(AbstractRecruitEntity recruit, Vec3 dest, Direction dir, BlockPos feet) {
        PathNavigation nav = recruit.getNavigation();
        BlockPos target = BlockPos.containing(dest.x, dest.y, dest.z);
        // Accuracy 1 accepts an end within one block of the target. The direct route is used only
        // if it truly reaches.
        Path p = nav.createPath(target, 1);
        if (p != null && p.canReach()) return p;

        if (recruit.level() instanceof ServerLevel level) {
            BlockPos air = findClimbColumn(level, feet, dir, 2); // cell in front of the obstacle
            if (air != null) {
                // Probes a foothold 2, 3 or 4 cells past the open cell, i.e. beyond a 1-, 2- or
                // 3-thick obstacle. The first foothold found decides: an unreachable path there
                // returns null without trying thicker.
                for (int thick = 1; thick <= 3; thick++) { // obstacles 1..3 blocks thick
                    BlockPos beyond = groundFoothold(level, air.relative(dir, thick + 1), 4);
                    if (beyond != null) {
                        Path q = nav.createPath(beyond, 1);
                        return (q != null && q.canReach()) ? q : null;
                    }
                }
            }
        }
        return null;
    }

    /** A standable cell (feet + headroom over solid) within +-vSearch of {@code near.y}. */
    private static BlockPos groundFoothold(ServerLevel level, BlockPos near, int vSearch) {
        // Scans from +vSearch down to -vSearch, so the highest standable cell in range wins.
        for (int dy = vSearch; dy >= -vSearch; dy--) {
            BlockPos p = near.above(dy);
            BlockPos below = p.below();
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                    && isPassable(level, p) && isPassable(level, p.above())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Cosmetic block particles of the wall's material, every fourth tick. Skipped
     * when no colliding non-ladder block is found in front of or above the recruit.
     */
    private static void emitDigParticles(ServerLevel level, AbstractRecruitEntity recruit, Direction dir, BlockPos feet) {
        if (!VRConfig.COMMON.CLIMB_DIG_PARTICLES.get()) return;
        // Runs on one tick in four (tickCount multiple of 4).
        if ((recruit.tickCount & 3) != 0) return;

        // Wall material: first colliding non-ladder block in front of or above the recruit.
        BlockPos[] candidates = {feet.above().relative(dir), feet.above(2), feet.relative(dir)};
        net.minecraft.world.level.block.state.BlockState src = null;
        for (BlockPos p : candidates) {
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            if (!s.isAir() && !s.is(Blocks.LADDER) && s.getCollisionShape(level, p).isEmpty() == false) {
                src = s;
                break;
            }
        }
        if (src == null) return;

        // Just ahead of the recruit, near head height.
        double px = recruit.getX() + dir.getStepX() * 0.35;
        double pz = recruit.getZ() + dir.getStepZ() * 0.35;
        double py = recruit.getY() + recruit.getBbHeight() * 0.9;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, src),
                px, py, pz, 4, 0.15, 0.10, 0.15, 0.0);
    }

    /**
     * Find a passable cell (clear to stand: feet + headroom, sturdy floor) above the
     * ceiling at {@code feet}, scanning up to {@code maxUp} blocks. Returns null if
     * {@code feet} is already in open air, there's no room, or nothing shallow enough.
     */
    private static BlockPos findCeilingExit(ServerLevel level, BlockPos feet, int maxUp) {
        // Returns null when feet+2 is already open, i.e. there is no ceiling to dig through.
        int startY = 2; // headroom at feet+1, first candidate cell at feet+2
        if (isPassable(level, feet.above(startY))) return null; // open air -> no ceiling
        for (int up = startY; up <= startY + maxUp; up++) {
            BlockPos c = feet.above(up);
            if (!isPassable(level, c)) continue;       // still solid, keep digging
            BlockPos below = c.below();
            if (isPassable(level, c.above())           // 2 blocks of headroom at exit
                    && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return c;
            }
            // Only the first open cell above the ceiling is considered. If it lacks headroom or a
            // sturdy floor, the search ends rather than continuing upward.
            return null; // first open cell isn't a clear, standable exit
        }
        return null; // capped before breaking surface
    }

    /**
     * One burrowing step straight up the exit's X,Z column toward {@code exit};
     * snaps onto the exit once reached.
     */
    private static void tunnelStep(ServerLevel level, AbstractRecruitEntity recruit, ClimbState st, Direction dir, BlockPos exit) {
        recruit.setYRot(dir.toYRot());
        recruit.yRotO = recruit.getYRot();

        double cx = exit.getX() + 0.5;
        double cz = exit.getZ() + 0.5;
        double targetY = exit.getY();
        // Rise by CLIMB_DIG_SPEED per tick, centred on the exit column.
        double step = VRConfig.COMMON.CLIMB_DIG_SPEED.get();
        // Clamped to the exit height so the last step never overshoots the exit cell.
        double newY = Math.min(recruit.getY() + step, targetY);
        // Position is set directly rather than through velocity, so the recruit rises through the
        // solid ceiling cells. No block is broken here.
        recruit.setPos(cx, newY, cz);
        recruit.setDeltaMovement(0.0D, 0.0D, 0.0D);
        recruit.hasImpulse = true;
        recruit.fallDistance = 0;

        emitDigParticles(level, recruit, dir, recruit.blockPosition());

        // Surfaced: stand on the exit cell.
        if (newY >= targetY - 0.01) {
            VRTeleport.hardTeleport(level, recruit, cx, targetY, cz);
            recruit.setDeltaMovement(0.0D, 0.0D, 0.0D);
            recruit.fallDistance = 0;
            recruit.getNavigation().stop();
            st.giveUpUntil = recruit.tickCount + 15;
            if (VRConfig.COMMON.CLIMB_DEBUG.get())
                LOG.info("[VR-CLIMB] DIG-OUT {} onto {}", recruit.getUUID(), exit);
            stopClimbing(recruit, st);
        }
    }

    /**
     * Place a ladder at the recruit's cell and at the one above, tracked with an
     * expiry in {@link ClimbLadderData}.
     */
    private static void placeLadders(ServerLevel level, BlockPos feet, Direction dir) {
        if (!VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return;
        // The wall is at dir, so the ladder faces the opposite way.
        Direction facing = dir.getOpposite();
        // Lifetime is in seconds, converted at 20 ticks each; 60 s gives 1200 ticks. The long cast
        // keeps the multiplication from overflowing int.
        long expiry = level.getGameTime() + (long) VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20L;
        ClimbLadderData data = ClimbLadderData.get(level);

        tryPlaceLadder(level, feet, dir, facing, data, expiry);
        tryPlaceLadder(level, feet.above(), dir, facing, data, expiry);
    }

    /**
     * Are the two cells ahead and the {@code minDrop} cells below them passable, and
     * does the block under the feet offer a sturdy face toward {@code dir}?
     */
    private static boolean canDescendAhead(ServerLevel level, BlockPos feet, Direction dir, int minDrop) {
        BlockPos ahead = feet.relative(dir);
        if (!isPassable(level, ahead) || !isPassable(level, ahead.above())) return false;
        for (int k = 1; k <= minDrop; k++) {
            if (!isPassable(level, ahead.below(k))) return false;
        }
        // Wall backing so the descent ladder can attach.
        return isSturdyFace(level, feet.below(), dir);
    }

    /** Drop depth straight ahead of the recruit (passable cells counted down from ahead, capped at 128). */
    private static int measureDrop(ServerLevel level, BlockPos feet, Direction dir) {
        BlockPos ahead = feet.relative(dir);
        int d = 0;
        while (d < 128 && isPassable(level, ahead.below(d))) d++;
        return d;
    }

    /**
     * One down-step facing {@code dir}: ends the descent on a sturdy floor near the
     * destination height, otherwise glides down and places ladders ahead.
     */
    private static void descentStep(ServerLevel level, AbstractRecruitEntity recruit, ClimbState st, Direction dir,
                                    Vec3 dest) {
        var cfg = VRConfig.COMMON;
        BlockPos feet = recruit.blockPosition();

        recruit.setYRot(dir.toYRot());
        recruit.yRotO = recruit.getYRot();

        double dyNow = dest.y - recruit.getY();
        boolean floor = level.getBlockState(feet.below())
                .isFaceSturdy(level, feet.below(), Direction.UP);
        // Stops on a sturdy floor once the recruit is no more than 1.5 blocks above the
        // destination. A floor higher up is passed through.
        if (floor && dyNow > -1.5) {
            st.giveUpUntil = recruit.tickCount + 15;
            if (cfg.CLIMB_DEBUG.get())
                LOG.info("[VR-CLIMB] BOTTOM {} descended={}", recruit.getUUID(), String.format("%.1f", st.climbStartY - recruit.getY()));
            stopClimbing(recruit, st);
            return;
        }

        double down = cfg.CLIMB_DOWN_SPEED.get();
        // Only a slight forward drift so the recruit stays against the ladder column while
        // sinking.
        recruit.setDeltaMovement(dir.getStepX() * 0.05, -down, dir.getStepZ() * 0.05);
        recruit.hasImpulse = true;
        recruit.fallDistance = 0;

        placeLaddersDescent(level, feet, dir);

        double descended = st.climbStartY - recruit.getY();
        // Descent is capped by the same CLIMB_MAX_HEIGHT as ascent, then paused 200 ticks.
        if (descended > cfg.CLIMB_MAX_HEIGHT.get()) {
            recruit.getNavigation().stop();
            st.giveUpUntil = recruit.tickCount + 200;
            if (cfg.CLIMB_DEBUG.get())
                LOG.info("[VR-CLIMB] GIVEUP-DOWN {} descended={}", recruit.getUUID(), String.format("%.1f", descended));
            stopClimbing(recruit, st);
        }
    }

    /**
     * Descent ladders at {@code feet + dir} and the cell below it, facing {@code dir}.
     */
    private static void placeLaddersDescent(ServerLevel level, BlockPos feet, Direction dir) {
        if (!VRConfig.COMMON.CLIMB_LADDER_TRAIL.get()) return;
        Direction facing = dir;
        long expiry = level.getGameTime() + (long) VRConfig.COMMON.CLIMB_LADDER_LIFETIME.get() * 20L;
        ClimbLadderData data = ClimbLadderData.get(level);

        BlockPos ahead = feet.relative(dir);
        tryPlaceLadderDescent(level, ahead, facing, data, expiry);
        tryPlaceLadderDescent(level, ahead.below(), facing, data, expiry);
    }

    private static void tryPlaceLadderDescent(ServerLevel level, BlockPos pos, Direction facing,
                                              ClimbLadderData data, long expiry) {
        net.minecraft.world.level.block.state.BlockState cur = level.getBlockState(pos);
        if (cur.is(Blocks.LADDER)) {
            // An existing ladder is tracked again so its expiry is refreshed to the new time.
            data.track(pos, expiry);
            return;
        }
        if (!isLadderReplaceable(level, pos, cur)) return;
        // The ladder faces dir, so its support is the cell behind it, back toward the recruit.
        BlockPos support = pos.relative(facing.getOpposite());
        if (!isSturdyFace(level, support, facing)) return;
        net.minecraft.world.level.block.state.BlockState ladder =
                Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, ladder, 3);
        data.track(pos, expiry);
    }

    private static void tryPlaceLadder(ServerLevel level, BlockPos pos, Direction dir, Direction facing,
                                       ClimbLadderData data, long expiry) {
        net.minecraft.world.level.block.state.BlockState cur = level.getBlockState(pos);
        if (cur.is(Blocks.LADDER)) {
            // Already a ladder: just track it.
            data.track(pos, expiry);
            return;
        }
        if (!isLadderReplaceable(level, pos, cur)) return;
        // Ascending ladders hang on the wall ahead, so the support lies in dir and its face toward
        // the recruit must be sturdy.
        BlockPos support = pos.relative(dir);
        if (!isSturdyFace(level, support, dir.getOpposite())) return; // no wall to climb
        net.minecraft.world.level.block.state.BlockState ladder =
                Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
        level.setBlock(pos, ladder, 3);
        data.track(pos, expiry);
    }

    /**
     * Exposes the same priority order used for climbing; null when there is no destination.
     */
    public static Vec3 currentDestination(AbstractRecruitEntity recruit) {
        Destination d = resolveDestination(recruit);
        return d == null ? null : d.pos();
    }

    public static boolean isClimbing(AbstractRecruitEntity recruit) {
        // Recruits with no state entry report false.
        ClimbState st = STATES.get(recruit);
        return st != null && st.climbing;
    }

    /** Force a recruit into climbing mode. */
    public static void forceClimb(AbstractRecruitEntity recruit) {
        // Climbing is forced as an ascent from the current height; the cooldown is cleared so it
        // takes effect immediately. descending keeps its previous value.
        ClimbState st = STATES.computeIfAbsent(recruit, r -> new ClimbState());
        st.climbing = true;
        st.climbStartY = recruit.getY();
        st.giveUpUntil = 0;
    }
}
