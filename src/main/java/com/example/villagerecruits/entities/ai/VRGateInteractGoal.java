/*
 * Lets a recruit open fence gates and qualifying doors in its way, and shut them again behind it.
 * The check looks a few nodes ahead on the current path and, when f_19862_ is set, also looks at
 * adjacent blocks. The chosen block is kept in doorPos with hasDoor set. Start records the
 * approach direction and opens the block. Each update tests whether the recruit has crossed to the
 * far side. Stop shuts the block unless another live recruit is near it. Wide gateways are handled
 * by also swinging neighbouring gates along the gate's span.
 */
package com.example.villagerecruits.entities.ai;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public class VRGateInteractGoal extends Goal {

    /**
     * The maximum number of updates the goal stays active if the recruit never crosses.
     */
    private static final int FORGET_TICKS = 40;
    /**
     * A squared horizontal distance: path nodes more than 3 blocks away are ignored.
     */
    private static final double MAX_DIST_SQR = 9.0;
    /**
     * A distance around the door's block box; another recruit inside it keeps the door open.
     */
    private static final double COMPANION_RADIUS = 2.5;
    private static final int CHECK_INTERVAL = 4;

    private final AbstractRecruitEntity recruit;
    private BlockPos doorPos = BlockPos.f_121853_;
    private boolean hasDoor;
    private boolean passed;
    private float openDirX;
    private float openDirZ;
    private int forgetTime;

    public VRGateInteractGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    @Override
    public boolean m_8036_() {

        if (!VRConfig.COMMON.GATE_OPENING_ENABLED.get()) return false;

        // The check runs only when the recruit's f_19797_ is a multiple of CHECK_INTERVAL.
        if (recruit.f_19797_ % CHECK_INTERVAL != 0) return false;

        // This reset ensures a failed check leaves no stale door for stop to act on.
        hasDoor = false;

        Path path = recruit.m_21573_().m_26570_();
        if (path != null && !path.m_77392_()) {

            int from = path.m_77399_();
            // At most three nodes are examined, starting at m_77399_ and capped by m_77398_. For
            // example, index 5 on a 6-node path checks only node 5.
            int to = Math.min(from + 3, path.m_77398_());
            for (int i = from; i < to; i++) {
                Node node = path.m_77375_(i);
                BlockPos p = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
                if (!tooFar(p) && needsOpening(p)) return accept(p);
            }
        }

        // The neighbour scan covers each horizontal side at foot level and one block above.
        if (!recruit.f_19862_) return false;

        BlockPos feet = recruit.m_20183_();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.m_121945_(dir);
            if (needsOpening(side)) return accept(side);
            if (needsOpening(side.m_7494_())) return accept(side.m_7494_());
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The goal ends once the recruit has passed or after FORGET_TICKS updates.
        return !passed && forgetTime > 0;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        passed = false;
        forgetTime = FORGET_TICKS;
        // This is the vector from the recruit to the door centre at start. The sign of its dot
        // product with the current vector tells which side the recruit is on.
        openDirX = (float) (doorPos.m_123341_() + 0.5 - recruit.m_20185_());
        openDirZ = (float) (doorPos.m_123343_() + 0.5 - recruit.m_20189_());
        setOpen(true);
    }

    @Override
    public void m_8037_() {
        forgetTime--;

        float dx = (float) (doorPos.m_123341_() + 0.5 - recruit.m_20185_());
        float dz = (float) (doorPos.m_123343_() + 0.5 - recruit.m_20189_());
        // Example: door centre at x 10.5 and start at x 8 give openDirX 2.5. At x 11, dx is -0.5,
        // the product is -1.25 and below zero, so passed is set.
        if (openDirX * dx + openDirZ * dz < 0.0f) passed = true;
    }

    @Override
    public void m_8041_() {
        // The block stays open while another live recruit is within COMPANION_RADIUS of it.
        if (hasDoor && !companionAtDoor()) setOpen(false);
        hasDoor = false;
    }

    private boolean accept(BlockPos p) {
        doorPos = p.m_7949_();
        hasDoor = true;
        return true;
    }

    private boolean tooFar(BlockPos p) {
        // The recruit's own Y is used here, so only horizontal distance counts.
        return recruit.m_20275_(p.m_123341_() + 0.5, recruit.m_20186_(), p.m_123343_() + 0.5) > MAX_DIST_SQR;
    }

    private boolean needsOpening(BlockPos p) {
        Level level = recruit.m_9236_();
        BlockState state = level.m_8055_(p);
        Block b = state.m_60734_();
        if (b instanceof FenceGateBlock) {

            // A gate needs opening when its f_53341_ property, the one applyGate writes, is false.
            return !state.m_61143_(FenceGateBlock.f_53341_);
        }
        // A door counts only when DoorBlock.m_52745_ accepts its position. Any other block never
        // needs opening.
        if (b instanceof DoorBlock && DoorBlock.m_52745_(level, p)) {
            return !state.m_61143_(DoorBlock.f_52727_);
        }

        return false;
    }

    private boolean companionAtDoor() {
        AABB area = new AABB(doorPos).m_82400_(COMPANION_RADIUS);
        return !recruit.m_9236_().m_6443_(AbstractRecruitEntity.class, area,
                e -> e != recruit && e.m_6084_()).isEmpty();
    }

    private void setOpen(boolean open) {
        if (!hasDoor) return;

        Level level = recruit.m_9236_();
        BlockState state = level.m_8055_(doorPos);
        Block b = state.m_60734_();

        if (b instanceof FenceGateBlock) {
            applyGate(level, doorPos, state, open);
            syncTwinGate(level, doorPos, state, open);
        } else if (b instanceof DoorBlock door) {
            // The door is toggled only when its state differs from the requested one.
            if (state.m_61143_(DoorBlock.f_52727_) != open) {

                door.m_153165_(recruit, level, state, doorPos, open);
            }
        } else {

            // The block is no longer a gate or door, so hasDoor is cleared and stop has nothing to
            // shut.
            hasDoor = false;
        }
    }

    private void applyGate(Level level, BlockPos pos, BlockState state, boolean open) {
        if (state.m_61143_(FenceGateBlock.f_53341_) == open) return;

        BlockState next = state;
		/* A gate facing us is turned around so it opens away from us. */
        if (open) {
            Direction myFacing = recruit.m_6350_();
            if (next.m_61143_(FenceGateBlock.f_54117_) == myFacing.m_122424_()) {
                next = next.m_61124_(FenceGateBlock.f_54117_, myFacing);
            }
        }
        next = next.m_61124_(FenceGateBlock.f_53341_, open);
        // Writes the new state with flag 3, then plays the matching sound and emits the matching
        // game event, attributed to the recruit.
        level.m_7731_(pos, next, 3);
        level.m_5594_(null, pos,
                open ? SoundEvents.f_11873_ : SoundEvents.f_11872_,
                SoundSource.BLOCKS, 1.0f, 1.0f);
        level.m_142346_(recruit, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
    }

	/** Swing the neighbouring segments of a wide gateway too. */
    private void syncTwinGate(Level level, BlockPos pos, BlockState state, boolean open) {

        // The gateway's span axis is the facing turned by m_122427_. Only the two direct
        // neighbours along that axis are visited, and there is no recursion, so gates further out
        // are not reached.
        Direction.Axis gateAxis = state.m_61143_(FenceGateBlock.f_54117_).m_122427_().m_122434_();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (side.m_122434_() != gateAxis) continue;

            BlockPos other = pos.m_121945_(side);
            BlockState otherState = level.m_8055_(other);
            // A neighbour must be the same block and face along the same axis. Turning a gate
            // around in applyGate keeps its axis, so the state from before the turn still gives
            // the right axis here.
            if (otherState.m_60734_() != state.m_60734_()) continue;

            if (otherState.m_61143_(FenceGateBlock.f_54117_).m_122434_()
                    != state.m_61143_(FenceGateBlock.f_54117_).m_122434_()) continue;
            applyGate(level, other, otherState, open);
        }
    }
}
