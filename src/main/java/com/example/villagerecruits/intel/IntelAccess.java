package com.example.villagerecruits.intel;

import com.example.villagerecruits.assessment.FactionAssessment;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The veto war decisions route through.
 *
 * One class answering "does this faction get to act?". The gating methods
 * short-circuit to the unrestricted answer on {@code INTEL_ENABLED=false}.
 */
public final class IntelAccess {

    private IntelAccess() {}

    /** Whether this observer has an actionable target at this center. */
    public static boolean knows(String observerFactionId, long targetCenterKey) {
        return IntelData.stateOf(observerFactionId, targetCenterKey) == IntelState.KNOWN;
    }

    /**
     * Gate for an offensive decision. Returns true if the attack may proceed.
     *
     * When it may not, a suspect is registered — trying to act on a target
     * that is not known yet makes it scoutable.
     */
    public static boolean mayAttack(ServerLevel level, VillageFaction observer,
                                    String targetFactionId, BlockPos targetCenter) {
        // With intel disabled, or with missing inputs, the gate is open rather than closed.
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return true;
        if (level == null || observer == null || targetCenter == null) return true;
        long key = VillageFaction.centerKey(targetCenter);
        if (knows(observer.id, key)) return true;
        // A denied attempt is what makes a target scoutable. Repeated denials are harmless because
        // suspect returns any existing record unchanged.
        IntelData.suspect(level, observer.id, targetFactionId, key, targetCenter);
        return false;
    }

    /**
     * The strength an observer believes a target to hold at a center: their
     * (possibly stale) estimate once known, otherwise ground truth.
     */
    public static double believedStrength(String observerFactionId, BlockPos targetCenter,
                                          FactionAssessment live, double radius) {
        // Ground truth is computed even when an estimate will be returned, and a null assessment
        // reads as 0.0.
        double truth = live == null ? 0.0 : live.localStrengthNear(targetCenter, radius);
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return truth;
        IntelRecord r = IntelData.get(observerFactionId, VillageFaction.centerKey(targetCenter));
        // A negative estimate means no measurement was stored, so the answer falls back to the
        // truth even for a KNOWN record.
        if (r == null || !r.isKnown() || r.strengthEstimate < 0.0) return truth;
        return r.strengthEstimate;
    }

    /** Garrison headcount an observer believes: the estimate once known,
     *  otherwise the live count. */
    public static int believedGarrison(String observerFactionId, BlockPos targetCenter, int live) {
        if (!VRConfig.COMMON.INTEL_ENABLED.get()) return live;
        IntelRecord r = IntelData.get(observerFactionId, VillageFaction.centerKey(targetCenter));
        // -1 is the unmeasured marker, as in the strength read.
        if (r == null || !r.isKnown() || r.garrisonEstimate < 0) return live;
        return r.garrisonEstimate;
    }

    /** Whether a scout mission is currently en route to this target. */
    public static boolean isScouting(String observerFactionId, long targetCenterKey) {
        return IntelData.stateOf(observerFactionId, targetCenterKey) == IntelState.SCOUTING;
    }
}
