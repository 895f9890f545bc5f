package com.example.villagerecruits.intel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One entry in a faction's dossier: who they think is at a center, what the
 * trip found, and when.
 */
public final class IntelRecord {

    /** The faction believed to hold the center. */
    public final String targetFactionId;
    /** See {@code VillageFaction.centerKey}. */
    public final long targetCenterKey;
    public final BlockPos targetCenter;

    public IntelState state = IntelState.SUSPECTED;

    /** Game time of the last state change OR of the last refusal to
     *  re-scout — the two read the same way at the dispatch gate
     *  (within {@code INTEL_RETRY_COOLDOWN_TICKS}, do not send again). */
    public long lastChange;
    /** Game time the record last went KNOWN; drives {@code INTEL_EXPIRY_TICKS}. */
    public long knownSince;

    // ---- KNOWN payload ----
    /** Garrison headcount seen on the scout trip, or -1. */
    public int garrisonEstimate = -1;
    /** {@link com.example.villagerecruits.intel.GarrisonIntel.Report#strength}, or -1. */
    public double strengthEstimate = -1.0;
    public double avgArmor;
    public int firearms;

    public IntelRecord(String targetFactionId, long targetCenterKey, BlockPos targetCenter) {
        this.targetFactionId = targetFactionId;
        this.targetCenterKey = targetCenterKey;
        this.targetCenter = targetCenter;
    }

    public boolean isKnown() {
        return state == IntelState.KNOWN;
    }

    // ==================== NBT ====================

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // A null target is written as an empty name, which load then rejects, so such a record
        // does not survive a save.
        t.m_128359_("Target", targetFactionId == null ? "" : targetFactionId);
        t.m_128356_("CenterKey", targetCenterKey);
        t.m_128405_("X", targetCenter.m_123341_());
        t.m_128405_("Y", targetCenter.m_123342_());
        t.m_128405_("Z", targetCenter.m_123343_());
        t.m_128405_("State", state.index());
        t.m_128356_("LastChange", lastChange);
        t.m_128356_("KnownSince", knownSince);
        t.m_128405_("Garrison", garrisonEstimate);
        t.m_128347_("Strength", strengthEstimate);
        t.m_128347_("Armor", avgArmor);
        t.m_128405_("Firearms", firearms);
        return t;
    }

    /** Null if the entry is unrecoverable. */
    public static IntelRecord load(CompoundTag t) {
        if (t == null) return null;
        String target = t.m_128461_("Target");
        // An entry with no target name is dropped rather than loaded with a null faction.
        if (target.isEmpty()) return null;
        IntelRecord r = new IntelRecord(target, t.m_128454_("CenterKey"),
                new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")));
        // Indexes outside the enum read as UNKNOWN.
        r.state = IntelState.fromIndex(t.m_128451_("State"));
        r.lastChange = t.m_128454_("LastChange");
        r.knownSince = t.m_128454_("KnownSince");
        // Absent estimates default to -1, the unmeasured value that the believed reads fall back
        // on.
        r.garrisonEstimate = t.m_128441_("Garrison") ? t.m_128451_("Garrison") : -1;
        r.strengthEstimate = t.m_128441_("Strength") ? t.m_128459_("Strength") : -1.0;
        r.avgArmor = t.m_128459_("Armor");
        r.firearms = t.m_128451_("Firearms");
        // A scout party does not survive a restart; the suspicion outlives
        // the expedition.
        if (r.state == IntelState.SCOUTING) r.state = IntelState.SUSPECTED;
        return r;
    }
}
