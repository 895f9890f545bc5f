package com.example.villagerecruits.fog;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One player's memory that a specific village was <em>seen</em>. A sighting is a
 * <strong>memory of presence</strong>, not a live track — its values are frozen at the last sighting.
 * See {@link FogData} for how these are stored.
 */
public final class VillageSighting {

    public final long centerKey;
    public final BlockPos center;
    /** Frozen at last-seen. */
    public String factionId;
    /** Recruit count at the last sighting. Not a live headcount. */
    public int recruitCount;
    public boolean capital;
    /** Server-clock game time ({@code ServerLevel.m_46467_()}) of the last refresh. */
    public long lastSeen;

    public VillageSighting(long centerKey, BlockPos center, String factionId,
                           int recruitCount, boolean capital, long lastSeen) {
        this.centerKey = centerKey;
        this.center = center;
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.capital = capital;
        this.lastSeen = lastSeen;
    }

    /** Refresh to current observed intel. */
    public void refresh(String factionId, int recruitCount, boolean capital, long now) {
        // Only the remembered values change; the final centerKey and center are fixed at creation.
        this.factionId = factionId;
        this.recruitCount = recruitCount;
        this.capital = capital;
        this.lastSeen = now;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // The key is stored alongside X/Y/Z, and load() uses it as stored rather than recomputing
        // it.
        t.m_128356_("Key", centerKey);
        t.m_128405_("X", center.m_123341_());
        t.m_128405_("Y", center.m_123342_());
        t.m_128405_("Z", center.m_123343_());
        // A null faction is written as an empty string, and load() rejects that, so such a record
        // is dropped on reload.
        t.m_128359_("Faction", factionId == null ? "" : factionId);
        t.m_128405_("Count", recruitCount);
        t.m_128379_("Capital", capital);
        t.m_128356_("Seen", lastSeen);
        return t;
    }

    public static VillageSighting load(CompoundTag t) {
        // A null tag yields null, as does a missing faction, so callers must skip null results.
        if (t == null) return null;
        String faction = t.m_128461_("Faction");
        if (faction.isEmpty()) return null;
        return new VillageSighting(
                t.m_128454_("Key"),
                new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z")),
                faction,
                t.m_128451_("Count"),
                t.m_128471_("Capital"),
                t.m_128454_("Seen"));
    }
}
