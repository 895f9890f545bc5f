package com.example.villagerecruits.structures.repair;

import com.example.villagerecruits.util.VRSpawn;
import com.example.villagerecruits.util.VRTeleport;
import com.talhanation.workers.entities.BuilderEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.SoundType;

/**
 * Makes a builder take fill cells queued for its village centre, walk to each
 * one and place it, warping to the cell when it is far away or stuck.
 */
public class VRHoleFillGoal extends Goal {

    /** Ticks between two placements. */
    private static final int PLACE_INTERVAL = 6;
    /** Squared distance within which a cell is placed. */
    private static final double PLACE_RANGE_SQ = 20.0;
    /** Squared distance (40 blocks) past which the recruit is warped to the cell. */
    private static final double TELEPORT_RANGE_SQ = 40.0 * 40.0;
    /** Ticks out of reach before warping (~6 s). */
    private static final int STUCK_TICKS = 120;

    private final BuilderEntity builder;
    public final BlockPos center;
    private HoleScanner.FillCell cell;
    private int cooldown;
    /** Consecutive ticks the recruit has been out of reach of the cell. */
    private int stuckTicks;

    public VRHoleFillGoal(BuilderEntity builder, BlockPos center) {
        this.builder = builder;
        this.center = center.m_7949_(); // immutable
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    /**
     * Ticking every game tick makes cooldown and stuckTicks count real ticks.
     */
    @Override
    public boolean m_183429_() { return true; }

    @Override
    public boolean m_8036_() {
        if (!(builder.m_9236_() instanceof ServerLevel)) return false;
        if (!builder.m_6084_() || builder.needsToSleep() || !builder.shouldWork()) return false;
        // The goal keeps running while it still holds a cell, even after the village queue is
        // empty.
        return cell != null || VillageRepairManager.hasWork(center);
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8056_() {
        stuckTicks = 0;
        // Hold a shovel while filling.
        builder.switchMainHandItem(s -> s.m_41720_() instanceof ShovelItem);
    }

    @Override
    public void m_8041_() { builder.m_21573_().m_26573_(); }

    @Override
    public void m_8037_() {
        if (!(builder.m_9236_() instanceof ServerLevel level)) return;

        if (cell == null) {
            cell = VillageRepairManager.pollWork(center);
            stuckTicks = 0;
            if (cell == null) return;
        }
        BlockPos p = cell.pos();
        // Re-check per place: drop the cell if it is no longer fillable.
        if (!HoleScanner.stillFillable(level, p)) { cell = null; return; }

        // Keep looking at the cell; re-aim navigation every 20 ticks while out of
        // reach and warp next to it when too far or stuck for too long.
        double dist = builder.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
        builder.m_21563_().m_24946_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
        // PLACE_RANGE_SQ 20 is about 4.5 blocks.
        if (dist > PLACE_RANGE_SQ) {
            int tick = stuckTicks;
            // stuckTicks is 0 on the first out-of-range tick, so a path is set at once and then
            // every 20 ticks.
            if (tick % 20 == 0) {
                builder.m_21573_().m_26519_(p.m_123341_() + 0.5, p.m_123342_(),
                        p.m_123343_() + 0.5, 1.0);
            }
            stuckTicks++;
            if (dist > TELEPORT_RANGE_SQ || stuckTicks > STUCK_TICKS) {
                // The builder lands two blocks from the cell at a random angle.
                BlockPos spot = VRSpawn.deploySpotAround(level, p, 2.0,
                        level.f_46441_.m_188500_() * Math.PI * 2.0);
                VRTeleport.hardTeleport(level, builder,
                        spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                stuckTicks = 0;
            }
            return;
        }
        // Resetting here means only consecutive out-of-reach ticks count toward a warp.
        stuckTicks = 0;
        // Cooldown starts at 0, so the first placement is immediate. After that it only counts
        // down while in range: 6 in-range ticks per placement.
        if (--cooldown > 0) return;
        cooldown = PLACE_INTERVAL;

        // Flag 3 = 1 + 2: update neighbours and send to clients.
        level.m_7731_(p, cell.state(), 3);
        builder.m_6674_(InteractionHand.MAIN_HAND);
        SoundType st = cell.state().m_60827_();
        level.m_5594_(null, p, st.m_56777_(), SoundSource.BLOCKS, 0.6f, 0.9f);
        // Clearing the cell makes the next tick poll the queue.
        cell = null;
    }
}
