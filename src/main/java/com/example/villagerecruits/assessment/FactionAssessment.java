package com.example.villagerecruits.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A snapshot of one faction's standing in the shared world, built by
 * {@link FactionAssessmentManager}.
 *
 * The core pooling rule lives in {@link #localStrengthNear}: strength only counts
 * for a target when it is <em>geographically close</em> — near-enough units get
 * merged into the local fight, far-away ones are ignored.
 */
public class FactionAssessment {
    /**
     * Key for the manager's cache and the entry other factions put in their nearby, enemy and ally
     * sets.
     */
    public final String factionID;

    /** All centers this faction owns. */
    public List<BlockPos> centers = new ArrayList<>();
    /**
     * Set from centers.size() when built; it does not follow later changes to centers.
     */
    public int villageCount = 0;
    /** Average position of the faction's centers. */
    public BlockPos centroid = null;

    /** Members of every non-attack NPC group + pending recruits, at every center. */
    public int totalMembers = 0;
    /** Sum of member strengths across all groups, pending recruits and (when enabled) tanks. */
    public double militaryStrength = 0.0;
    /** Strength bucketed by center position (group patrol center or village center) —
     *  use this whenever you only care about strength near one place. */
    public final Map<BlockPos, Double> strengthByCenter = new HashMap<>();

    /**
     * An <em>optional</em> armour rating layered on top of the infantry number
     * above. {@link #tanks} is the tank count parked at the faction's centers
     * plus those it has deployed, {@link #tankStrength} the same in strength
     * units, which is also what was added into {@link #militaryStrength} (parked
     * tanks also into the bucket of their center). Both stay 0 while tank threat
     * is disabled.
     */
    public int tanks = 0;
    /**
     * Already included in militaryStrength; add it again and armour counts twice.
     */
    public double tankStrength = 0.0;

    /**
     * This faction's production base, refreshed every recompute cycle.
     *
     * <ul>
     *   <li>{@link #economyPoints} — the faction's {@code economyPoints} pool.</li>
     *   <li>{@link #incomeRate} — {@code workers × VILLAGER_INCOME}.</li>
     * </ul>
     */
    public int economyPoints = 0;
    public int incomeRate = 0;

    /**
     * Factions with any center within 500 blocks of any of ours. Includes
     * enemies and allies.
     */
    public final Set<String> nearbyFactions = new HashSet<>();
    /**
     * Subsets of nearbyFactions: a faction lands here only if it is close and the relation is
     * ENEMY or ALLY.
     */
    public final Set<String> enemies = new HashSet<>();
    public final Set<String> allies = new HashSet<>();

    /** Nearby enemy strengths plus armour surcharge, minus our own strength. Positive = under pressure. */
    public double threatLevel = 0.0;

    public FactionAssessment(String factionID) {
        this.factionID = factionID;
    }

    public int enemyCount() { return enemies.size(); }
    public int allyCount() { return allies.size(); }

    /**
     * Sum of recruit strength within {@code radius} blocks (horizontal, x/z) of
     * {@code pos}. This is the core locality rule for the whole layer: project
     * against a front only the soldiers who are <em>there</em> to fight in it.
     */
    public double localStrengthNear(BlockPos pos, double radius) {
        // A null position counts as no strength rather than throwing.
        if (pos == null) return 0.0;
        // Squared distances avoid a root. With radius 100, a bucket at dx 60, dz 80 (3600 + 6400 =
        // 10000) is included, because the edge is inclusive.
        double radiusSq = radius * radius;
        double sum = 0.0;
        for (var e : strengthByCenter.entrySet()) {
            BlockPos c = e.getKey();
            // Height is ignored, so a bucket far above or below still counts if x/z are close.
            double dx = c.m_123341_() - pos.m_123341_();
            double dz = c.m_123343_() - pos.m_123343_();
            // Only bucket keys are tested. Strength filed at a patrol center counts by where that
            // center is, not where the soldiers stand. Strength with no bucket is never counted
            // here.
            if (dx * dx + dz * dz <= radiusSq) sum += e.getValue();
        }
        return sum;
    }
}
