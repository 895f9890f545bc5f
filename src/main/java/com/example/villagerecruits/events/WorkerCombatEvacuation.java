package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.convoy.ConvoyParty;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.example.villagerecruits.npcgroups.VillageUnderAttack;
import com.example.villagerecruits.structures.production.FarmerBreadDelivery;
import com.example.villagerecruits.tanks.FactoryEvacuation;
import com.example.villagerecruits.tanks.TankFactoryCrew;
import com.talhanation.workers.entities.AbstractWorkerEntity;
import com.talhanation.workers.entities.MinerEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * Conquest behaviour: when a village is under attack, its village-owned workers move to the village
 * center to take cover, and go back to work once the attack is over.
 * <ul>
 *   <li>Only workers owned by the village faction, on the faction's team and within the defense radius
 *       of the patrol center are moved. Miners, tank factory crew and convoy members are left alone.</li>
 *   <li>Behaviour — {@code setFollowState(COVER_STATE)} + {@code setHoldPos(center)} while under attack,
 *       {@code WORK_STATE} afterwards.</li>
 * </ul>
 */
public final class WorkerCombatEvacuation {
    private WorkerCombatEvacuation() {}

    private static final int TICK_INTERVAL = 20;
    /**
     * resumeWork switches only workers still in this state, so a worker whose state was changed by
     * anything else during the attack keeps that state.
     */
    private static final int COVER_STATE = 3;
    private static final int WORK_STATE = 6;
    /** Evacuees → the center they were sent to, so they can be released once the attack ends. */
    private static final Map<UUID, BlockPos> EVACUATING = new HashMap<>();

    /** Is this worker currently taking cover from a village attack? */
    public static boolean isEvacuating(UUID workerId) {
        return workerId != null && EVACUATING.containsKey(workerId);
    }

    /**
     * Workers held by factory evacuation or bread delivery are left in their current state instead
     * of being switched back to WORK.
     */
    private static boolean heldElsewhere(ServerLevel level, AbstractWorkerEntity w) {
        return FactoryEvacuation.isEvacuating(level, w.m_20148_())
                || FarmerBreadDelivery.isDelivering(w.m_20148_());
    }

    /**
     * Drops all records without resuming anyone. A worker left in cover is still switched back
     * later by the group pass, which tests its state, not the map.
     */
    public static void reset() { EVACUATING.clear(); }

    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.WORKER_EVACUATE_ENABLED.get()) return;
        long now = level.m_46467_();
        // Acts only when now is a multiple of 20, e.g. 40 and 60 but not 41.
        if (now % TICK_INTERVAL != 0L) return;
        double range = VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
        // The filter compares center.m_123331_ against this squared value; a radius of 32 gives
        // 1024.
        double range2 = range * range;
        double speed = VRConfig.COMMON.WORKER_EVACUATE_SPEED.get();
        Set<UUID> stillEvac = new HashSet<>();
        for (VillageNPCGroupManager.NPCGroup group : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (group.isAttackGroup) continue; // patrol centers only
            BlockPos center = group.patrolCenter;
            if (center == null) continue;
            // The faction id is the text before the first "_center_", e.g. "oak_center_2" gives
            // "oak". An id without the marker is used whole.
            String factionId = group.groupID.split("_center_")[0];
            // The box only narrows the entity search; the squared-distance test in the filter
            // decides which workers count.
            AABB box = new AABB(center).m_82400_(range);
            List<AbstractWorkerEntity> workers = level.m_6443_(AbstractWorkerEntity.class, box, w ->
                    w.m_6084_() && !w.m_213877_()
                    && !(w instanceof MinerEntity)
                    && TankFactoryCrew.roleOf(w) < 0
                    && VillageFactionManager.FAKE_OWNER.equals(w.getOwnerUUID())
                    && !ConvoyParty.isConvoyMember(w)
                    && onFaction(w, factionId) && center.m_123331_(w.m_20183_()) <= range2);
            if (workers.isEmpty()) continue;
            boolean underAttack = VillageUnderAttack.isUnderAttack(level, factionId, center);
            for (AbstractWorkerEntity w : workers) {
                if (underAttack) {
                    driveToCover(w, center, speed);
                    // Put again every cycle; a worker in range of two attacked centers keeps the
                    // one seen last.
                    EVACUATING.put(w.m_20148_(), center);
                    stillEvac.add(w.m_20148_());
                } else if (w.getFollowState() == COVER_STATE && !heldElsewhere(level, w)) {
                    resumeWork(w);
                    EVACUATING.remove(w.m_20148_());
                }
            }
        }
        // Release evacuees that were not re-sent to cover this cycle, including those whose group
        // disappeared. Workers that are not loaded stay in the map until they can be found again.
        if (!EVACUATING.isEmpty()) {
            Iterator<Map.Entry<UUID, BlockPos>> it = EVACUATING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, BlockPos> e = it.next();
                if (stillEvac.contains(e.getKey())) continue;
                Entity ent = level.m_8791_(e.getKey());
                if (ent == null) continue;
                // A non-worker entity, or a worker held elsewhere, is dropped from the map without
                // a state change.
                if (ent instanceof AbstractWorkerEntity w && !heldElsewhere(level, w)) resumeWork(w);
                it.remove();
            }
        }
    }

    /** Walk to / hold at the village center. Re-asserted each cycle so a changed state
     *  can't knock them out of cover mid-attack. */
    private static void driveToCover(AbstractWorkerEntity w, BlockPos center, double speed) {
        w.moveSpeed = (float) speed;
        if (w.getFollowState() != COVER_STATE) w.setFollowState(COVER_STATE);
        w.setHoldPos(center.m_252807_());
    }

    /** Attack over: hand the worker its work again. Only a worker still in COVER is switched back
     *  to WORK; other states are left as they are. */
    private static void resumeWork(AbstractWorkerEntity w) {
        // Always 1.0F, whatever speed the worker had before it was sent to cover.
        w.moveSpeed = 1.0F;
        if (w.getFollowState() == COVER_STATE) w.setFollowState(WORK_STATE);
    }

    private static boolean onFaction(AbstractWorkerEntity w, String factionId) {
        Team team = w.m_5647_();
        // The team must be set, and its m_5758_ must equal the faction id exactly.
        return team != null && team.m_5758_().equals(factionId);
    }
}
