package com.example.villagerecruits.climb;

import com.example.villagerecruits.config.VRConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fall-damage immunity window after wall-climbing ends.
 *
 * <ul>
 *   <li>While the recruit is climbing ({@link AbstractRecruitEntity#m_6147_()}) the
 *       window is held at its full length ({@code climbFallImmunitySeconds}).</li>
 *   <li>Once climbing stops, the window counts down one tick per server tick and
 *       the recruit's state is dropped when it runs out.</li>
 *   <li>Taking damage while climbing revokes the window, so no after-climb
 *       immunity is granted for that climb.</li>
 * </ul>
 *
 * <p>There is also <b>no suffocation while climbing</b>
 * ({@code climbNoSuffocation}): in-wall damage is cancelled.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitClimbFallImmunity {

    private RecruitClimbFallImmunity() {}

    /** Immunity bookkeeping for one recruit. */
    private static final class State {
        /** Remaining after-climb immunity ticks. */
        int ticks;
        /** True once this recruit took damage during his climb. */
        boolean revoked;
    }

    private static final WeakHashMap<AbstractRecruitEntity, State> STATES = new WeakHashMap<>();

    /**
     * Per-tick update: refreshes the window while climbing (or keeps it at zero if
     * revoked), and counts it down once the recruit is no longer climbing.
     */
    public static void tick(AbstractRecruitEntity recruit) {
        // Runs only when the recruit's level is a ServerLevel, so the countdown advances once per
        // server tick.
        if (!(recruit.m_9236_() instanceof ServerLevel)) return;

        // Config seconds become ticks at 20 per second. For example, 3 seconds gives a 60-tick
        // window.
        int maxTicks = VRConfig.COMMON.CLIMB_FALL_IMMUNITY_SECONDS.get() * 20;
        // A window of zero or less disables the feature and drops any state left from an earlier
        // setting.
        if (maxTicks <= 0) { STATES.remove(recruit); return; }

        State st = STATES.get(recruit);
        boolean climbing = recruit.m_6147_();

        if (climbing) {
            // The state is created on the first climbing tick. It also exists already if the hurt
            // handler ran before this tick.
            if (st == null) st = STATES.computeIfAbsent(recruit, r -> new State());
            // A revoked climb keeps the window at 0 on every climbing tick, so this refresh can't
            // undo the hurt handler's revocation.
            st.ticks = st.revoked ? 0 : maxTicks;
        } else if (st != null) {
            // The revocation lasts only for that climb. Clearing it on the first non-climbing tick
            // lets the next climb get a full window.
            st.revoked = false;
            // With 60 ticks, immunity lasts 60 non-climbing ticks. The state is removed on the
            // tick after it reaches 0. A revoked climb is already at 0, so it is removed at once.
            if (st.ticks > 0) {
                st.ticks--;
            } else {
                STATES.remove(recruit);
            }
        }
    }

    /** Read-only: does this post-climb recruit currently have fall-damage immunity? */
    public static boolean isImmune(AbstractRecruitEntity recruit) {
        State st = STATES.get(recruit);
        // Recruits with no state never get immunity. While climbing unrevoked, the window is full,
        // so this is true during the climb as well.
        return st != null && st.ticks > 0;
    }

    // ── Hurt-damage interception ───────────────────────────────────────────

    /**
     * Damage taken while climbing revokes the after-climb window: the window is
     * wiped and the {@code revoked} flag set so it is not refreshed for this climb.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;

        // With the window disabled there is nothing to revoke, so no state is created.
        if (VRConfig.COMMON.CLIMB_FALL_IMMUNITY_SECONDS.get() <= 0) return;

        // Only damage taken while climbing revokes the window. Damage during the after-climb
        // countdown leaves it alone.
        if (!recruit.m_6147_()) return;

        // Creates the state if needed, so the revocation is recorded even before tick() has seen
        // this climb.
        State st = STATES.computeIfAbsent(recruit, r -> new State());
        st.revoked = true;
        st.ticks = 0;
    }

    // ── Suffocation cancellation while climbing (climbNoSuffocation) ────────

    /**
     * Cancels in-wall ({@link DamageTypes#f_268612_}) damage while climbing —
     * only when {@code climbNoSuffocation} is on.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!VRConfig.COMMON.CLIMB_NO_SUFFOCATION.get()) return;
        if (!event.getSource().m_276093_(DamageTypes.f_268612_)) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!RecruitClimbManager.isClimbing(recruit)) return;
        // Cancelling at the attack stage stops the damage before LivingHurtEvent, so in-wall
        // damage never revokes the fall window.
        event.setCanceled(true);
    }
}
