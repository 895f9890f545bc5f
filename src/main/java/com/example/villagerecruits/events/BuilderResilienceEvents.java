package com.example.villagerecruits.events;

import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps village builder workers from getting stuck.
 *
 * <ul>
 *   <li>Builders that are submerged, buried in blocks, or want to move but have not moved for a while
 *       are pushed in small steps toward their navigation target (or along their look direction),
 *       with physics and gravity switched off for the duration.</li>
 *   <li>One damage type is cancelled for them.</li>
 *   <li>They hop periodically, except on farmland or while crewing a tank factory.</li>
 * </ul>
 *
 * <p>Only workers that belong to the village ({@link VillageFactionManager#FAKE_OWNER}) are touched.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BuilderResilienceEvents {

    private BuilderResilienceEvents() {}

    /**
     * Squared horizontal distance per tick; 0.0004 means under 0.02 blocks a tick counts as not
     * moving.
     */
    private static final double MOVE_EPS_SQR = 0.0004;
    /**
     * All limits are in ticks (100 ticks = 5s, as noted below). 60 ticks is 3s of wanting to move
     * without moving.
     */
    private static final int IDLE_LIMIT = 60;
    private static final int PHASE_LIMIT = 50;
    private static final int FLY_LIMIT = 120;
    private static final double FLY_TRIGGER_DY = 1.5;
    /**
     * Blocks per phase tick: at most 0.22 * 50 = 11 blocks for a plain phase, 0.22 * 120 = 26.4
     * for a flying one.
     */
    private static final double PHASE_STEP = 0.22;
    private static final int JUMP_MIN_TICKS = 100;       // 5s
    private static final int JUMP_MAX_TICKS = 200;       // 10s

    private static final class Stuck {
        double lastX, lastZ;
        int idle;
        int phase;
        boolean flying;
        boolean init;
        /**
         * -1 means no hop is scheduled yet; the first tick draws a delay.
         */
        int jumpIn = -1;
    }

    /**
     * Weak keys let entries go once a worker is collected. Only the server-side tick handler reads
     * or writes this map.
     */
    private static final Map<AbstractWorkerEntity, Stuck> STATE = new WeakHashMap<>();

    private static boolean isVillageBuilder(final AbstractWorkerEntity builder) {
        // A worker with a null owner never matches.
        return VillageFactionManager.FAKE_OWNER.equals(builder.getOwnerUUID());
    }

    @SubscribeEvent
    public static void onBuilderAttacked(final LivingAttackEvent event) {
        if (!(event.getEntity() instanceof AbstractWorkerEntity builder)) return;
        if (!isVillageBuilder(builder)) return;
        if (event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBuilderTick(final LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractWorkerEntity builder)) return;
        // Server side only, so client copies never build state or push the entity.
        if (!(builder.m_9236_() instanceof ServerLevel)) return;
        if (!isVillageBuilder(builder)) return;

        Stuck state = STATE.computeIfAbsent(builder, b -> {
            // A fresh state means no phase is running, so any saved no-gravity flag is stale.
            b.m_20242_(false);
            return new Stuck();
        });

        // While a phase runs, hops and idle counting are suspended.
        if (state.phase > 0) {
            advancePhase(builder, state);
            return;
        }

        if (state.jumpIn < 0) {
            state.jumpIn = randomJumpDelay(builder);
        }
        if (--state.jumpIn <= 0) {
            // Periodic hop, but never while standing on farmland or while crewing a tank factory.
            if (!FarmerCropSafety.isOnFarmland(builder)
                    && TankFactoryCrew.roleOf(builder) < 0) {
                builder.m_21569_().m_24901_();
            }
            // Rescheduled even when the hop was skipped, so a builder on farmland just waits
            // another interval.
            state.jumpIn = randomJumpDelay(builder);
        }

        double x = builder.m_20185_();
        double z = builder.m_20189_();
        // After endPhase this re-bases on the current spot, so the first sample reads zero
        // movement.
        if (!state.init) {
            state.lastX = x;
            state.lastZ = z;
            state.init = true;
        }
        // Vertical motion is ignored: rising or falling in place still counts as not moving.
        double moved = (x - state.lastX) * (x - state.lastX) + (z - state.lastZ) * (z - state.lastZ);
        state.lastX = x;
        state.lastZ = z;

        boolean wantsMove = builder.m_21573_().m_26572_() || builder.m_21566_().m_24995_();
        // Buried: a solid block has been placed where the builder stands.
        boolean buried = isBuried(builder);
        boolean notMoving = moved < MOVE_EPS_SQR;
        // Counts consecutive ticks only; any tick of real movement resets the count.
        if ((wantsMove || buried) && notMoving) {
            state.idle++;
        } else {
            state.idle = 0;
        }

        boolean submerged = builder.m_20069_() || builder.m_20077_();
        BlockPos nav = builder.m_21573_().m_26567_();
        // Example: nav y = 70, builder y = 68.2 gives 70.5 - 68.2 = 2.3 > 1.5, so the target is
        // above.
        boolean targetAbove = nav != null
                && (nav.m_123342_() + 0.5) - builder.m_20186_() > FLY_TRIGGER_DY;

        // Liquids and burial start the phase at once; plain "stuck" waits for the idle limit.
        // Submerged, buried or a target above gets the longer flying phase.
        if (submerged || buried || state.idle >= IDLE_LIMIT) {
            state.idle = 0;
            state.phase = 1;
            // Flying selects the 120-tick limit instead of 50.
            state.flying = submerged || buried || targetAbove;
            // Turns on the flags that endPhase turns off again; both must stay paired.
            builder.f_19794_ = true;
            builder.m_20242_(true);
        }
    }

    /** True while the builder's own block is a full cube AND the block above is too. */
    private static boolean isBuried(final AbstractWorkerEntity builder) {
        BlockPos feet = builder.m_20183_();
        return isSolidCube(builder, feet) && isSolidCube(builder, feet.m_7494_());
    }

    private static boolean isSolidCube(final AbstractWorkerEntity builder, final BlockPos pos) {
        // Block to chunk coordinates by arithmetic shift (x = -1 gives chunk -1). An unloaded
        // chunk counts as not solid.
        if (!builder.m_9236_().m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        return builder.m_9236_().m_8055_(pos).m_60838_(builder.m_9236_(), pos);
    }

    private static int randomJumpDelay(final AbstractWorkerEntity builder) {
        // Random offset with bound 200 - 100 + 1 = 101, added to the 100-tick minimum.
        return JUMP_MIN_TICKS + builder.m_217043_().m_188503_(JUMP_MAX_TICKS - JUMP_MIN_TICKS + 1);
    }

    private static void advancePhase(final AbstractWorkerEntity builder, final Stuck state) {
        BlockPos target = builder.m_21573_().m_26567_();
        double dx;
        double dy;
        double dz;
        if (target != null) {
            dx = target.m_123341_() + 0.5 - builder.m_20185_();
            dy = target.m_123342_() + 0.5 - builder.m_20186_();
            dz = target.m_123343_() + 0.5 - builder.m_20189_();
        } else {
            // No nav target: drift along the look direction.
            Vec3 look = builder.m_20154_();
            dx = look.f_82479_;
            dy = look.f_82480_;
            dz = look.f_82481_;
        }
        // In liquid the upward component is at least 1. With look (0, 0, 1) the step becomes 0.156
        // up and 0.156 forward.
        if (builder.m_20069_() || builder.m_20077_()) {
            dy = Math.max(dy, 1.0);
        }
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips the step when already at the target centre, which avoids dividing by almost zero.
        if (len > 1.0E-3) {
            builder.m_6034_(builder.m_20185_() + (dx / len) * PHASE_STEP,
                    builder.m_20186_() + (dy / len) * PHASE_STEP,
                    builder.m_20189_() + (dz / len) * PHASE_STEP);
        }
        // Velocity is zeroed each tick so only the fixed step moves the builder.
        builder.m_20256_(Vec3.f_82478_);

        state.phase++;
        boolean reached = target != null && builder.m_20183_().m_123331_(target) <= 4.0;
        int limit = state.flying ? FLY_LIMIT : PHASE_LIMIT;
        // The phase ends early once within range of the target, otherwise at the tick limit.
        if (reached || state.phase >= limit) {
            endPhase(builder, state);
        }
    }

    /**
     * Clears every flag set when the phase started; init = false makes the next tick re-base
     * lastX/lastZ.
     */
    private static void endPhase(final AbstractWorkerEntity builder, final Stuck state) {
        builder.f_19794_ = false;
        builder.m_20242_(false);
        builder.m_20256_(Vec3.f_82478_);
        state.phase = 0;
        state.flying = false;
        state.idle = 0;
        state.init = false;
    }

}
