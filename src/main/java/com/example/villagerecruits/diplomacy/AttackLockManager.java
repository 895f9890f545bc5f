package com.example.villagerecruits.diplomacy;

import com.example.villagerecruits.faction.VillageFaction;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * One attacker at a time per village: an assault locks the defender's centre for its attacker while
 * the attack is fresh or its soldiers are still in the field there.
 */
public final class AttackLockManager {

    private AttackLockManager() {}

    /** A lock holds at least this long after the assault was launched (deployment takes a while). */
    private static final long LOCK_TICKS = 2400L;
    /** Attacking recruits this close to a centre keep it contested (assault parties land ~100 out). */
    private static final double ATTACKER_RADIUS = 160.0;

    private record Lock(String attackerId, long since) {}

    private static final Map<Long, Lock> LOCKS = new HashMap<>();

    /** Locks the village at {@code center} for {@code attackerId} from {@code now}. */
    public static void lock(BlockPos center, String attackerId, long now) {
        if (center == null || attackerId == null) return;
        LOCKS.put(VillageFaction.centerKey(center), new Lock(attackerId, now));
    }

    /**
     * True when another faction than {@code attackerId} holds the lock on this centre and its attack
     * is still on: launched within {@link #LOCK_TICKS} or with its attackers still near. Stale locks
     * are dropped.
     */
    public static boolean isContestedByOther(ServerLevel level, BlockPos center, String attackerId, long now) {
        if (center == null) return false;
        long key = VillageFaction.centerKey(center);
        Lock lock = LOCKS.get(key);
        if (lock == null) return false;
        boolean live = (now >= lock.since() && now - lock.since() < LOCK_TICKS)
                || hasAttackersOfFactionNear(level, center, lock.attackerId());
        if (!live) {
            LOCKS.remove(key);
            return false;
        }
        return !lock.attackerId().equals(attackerId);
    }

    /** True when a living attacking recruit of {@code factionId} is near {@code center}. */
    public static boolean hasAttackersOfFactionNear(ServerLevel level, BlockPos center, String factionId) {
        if (level == null || center == null || factionId == null) return false;
        return !level.m_6443_(AbstractRecruitEntity.class, new AABB(center).m_82400_(ATTACKER_RADIUS),
                r -> r.m_6084_() && r.getPersistentData().m_128471_("VR_Attacker")
                        && r.m_5647_() != null && factionId.equals(r.m_5647_().m_5758_())).isEmpty();
    }
}
