package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.RecruitTargetStickiness;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public class GroupAttackInjector {

    /**
     * 400 ticks is 20 seconds after lastMoveEnd before the group is pushed again.
     */
    private static final int COOLDOWN = 400;

    /** Max distance from the shared target to the group's patrol center. */
    private static double maxTargetDistance() {
        return VRConfig.COMMON.GARRISON_DEFENSE_RADIUS.get();
    }

    /** Throttle for re-issuing move orders to members chasing the shared target. */
    private static final long REPATH_PERIOD = 8L;
    /**
     * 4.0 is squared, meaning the target moved more than 2 blocks since the last order.
     */
    private static final double REPATH_MOVE_SQR = 4.0; // retarget if it drifts >2 blocks
    private static final class Repath {
        long nextGameTime;
        double tx, ty, tz;
    }
    /**
     * Weak keys let entries go once a recruit is otherwise unreachable. The map is used only from
     * this level tick.
     */
    private static final WeakHashMap<AbstractRecruitEntity, Repath> REPATHS = new WeakHashMap<>();

    /** A recruit that's been fighting something else only switches to the group's
        shared push target if that target is closer by at least this margin. */
    private static final double SWITCH_HYSTERESIS = 0.5;

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!(event.level instanceof ServerLevel level)) return;
        // Only the END phase of server levels passes, so the handler acts once per level per tick.
        if (event.phase != TickEvent.Phase.END) return;

        long now = level.m_46467_();

        for (VillageNPCGroupManager.NPCGroup group : VillageNPCGroupManager.getAllGroups(level).values()) {
            // Skip attack groups, squad-managed groups and commander-managed groups
            if (group.isAttackGroup) continue;
            if (VillageSquadManager.isManagedGroup(group)) continue;
            if (VillageCommanderManager.managesGroup(group.groupID)) continue;

            // Skip if any member is flagged VR_InAttack
            boolean skipGroup = group.members.stream()
                .anyMatch(uuid -> {
                    Entity e = level.m_8791_(uuid);
                    if (e instanceof AbstractRecruitEntity r) {
                        return r.getPersistentData().m_128471_("VR_InAttack");
                    }
                    return false;
                });
            if (skipGroup) continue;

            LivingEntity target = group.sharedTarget;
            if (target == null) continue;

            // ✅ Check if target is too far from group patrol/home center
            if (group.patrolCenter != null) {
                // Squared distance. With a 48-block radius, the target is dropped beyond 2304.
                double distFromCenter = target.m_20275_(
                        group.patrolCenter.m_123341_(),
                        group.patrolCenter.m_123342_(),
                        group.patrolCenter.m_123343_()
                );
                double maxDist = maxTargetDistance();

                if (distFromCenter > maxDist * maxDist) {
                    group.sharedTarget = null;
                    group.targetFinder = null;
                    group.inCombat = false;
                    group.lastMoveEnd = now;
                    continue; // skip this group, retarget later
                }
            }

            // ✅ Skip underwater targets
            if (target instanceof Drowned || target instanceof Guardian || target instanceof ElderGuardian) continue;

            // ✅ Clear dead or invalid targets
            if (target.m_21224_() || !target.m_6084_() || target.m_213877_()) {

                group.sharedTarget = null;
                group.targetFinder = null;
                group.inCombat = false;
                group.lastMoveEnd = now;
                continue;
            }

            // A member coming within 3 blocks sets lastMoveEnd to now, so the group gets no
            // further pushes for the next 400 ticks.
            if (now - group.lastMoveEnd < COOLDOWN) continue;

            if (!group.inCombat) {
                group.inCombat = true;
                // lastTargetUpdate marks the first push of a fight and is not refreshed
                // afterwards.
                group.lastTargetUpdate = now;
            }

            // Assign group target to members
            for (UUID id : group.members) {
                Entity e = level.m_8791_(id);
                // The faction is the groupID text before "_center_", so "oakvale_center_3" gives
                // "oakvale". An id without that text is compared whole.
                if (e instanceof AbstractRecruitEntity recruit) {

                    // Ensure faction matches
                    if (!recruit.getPersistentData().m_128461_("VillageFactionID")
                            .equals(group.groupID.split("_center_")[0])) continue;

                    // Sticky, hysteresis-gated group-push assignment.
                    LivingEntity assigned = target;
                    LivingEntity own = recruit.m_5448_();
                    if (own != null && own != target && own.m_6084_()
                            && FactionTargeting.isEnemy(recruit, own)) {
                        double ownDist = recruit.m_20280_(own);
                        double sharedDist = recruit.m_20280_(target);
                        // Both values are squared distances, so 0.5 means switching only when the
                        // shared target is under about 0.71 of the own target's distance. With the
                        // own target at 10 blocks (100), the shared one must be under about 7.07
                        // blocks (50).
                        if (sharedDist >= ownDist * SWITCH_HYSTERESIS) {
                            assigned = own; // too close to switch off the current fight
                        }
                    }
                    // Record this as a group-pushed assignment for target stickiness.
                    RecruitTargetStickiness.noteGroupAssignment(recruit, assigned);
                    // The setter is called only on a change, so an unchanged target is not re-set
                    // every tick.
                    if (recruit.m_5448_() != assigned) recruit.m_6710_(assigned);

                    // Ranged recruits keeping their distance get no move order.
                    if (RangedCombat.enabled() && RangedCombat.isRanged(recruit)
                            && RangedCombat.keepDistance(recruit, assigned, now)) {
                        // Dropping the throttle entry makes the next approach re-path at once.
                        REPATHS.remove(recruit);
                        continue;
                    }

                    Vec3 assignedPos = assigned.m_20182_();
                    double dist = recruit.m_20275_(assignedPos.f_82479_, assignedPos.f_82480_, assignedPos.f_82481_);

                    if (dist < 9) { // recruit within 3 blocks
                        group.lastMoveEnd = now;
                        REPATHS.remove(recruit);
                        continue;
                    }

                    // Re-path only periodically, and only if the target actually moved or we
                    // lost our path -- not every tick.
                    Repath rp = REPATHS.computeIfAbsent(recruit, r -> new Repath());
                    // A fresh Repath has time 0 and a stored position of 0,0,0, so its first order
                    // is issued immediately.
                    double movedSqr = (assignedPos.f_82479_ - rp.tx) * (assignedPos.f_82479_ - rp.tx)
                            + (assignedPos.f_82480_ - rp.ty) * (assignedPos.f_82480_ - rp.ty)
                            + (assignedPos.f_82481_ - rp.tz) * (assignedPos.f_82481_ - rp.tz);
                    if (now >= rp.nextGameTime || movedSqr > REPATH_MOVE_SQR || recruit.m_21573_().m_26571_()) {
                        recruit.m_21573_().m_26519_(assignedPos.f_82479_, assignedPos.f_82480_, assignedPos.f_82481_, 1.2);
                        // The next re-path is due 8 ticks later, or sooner if the target moves
                        // more than 2 blocks or the path ends.
                        rp.nextGameTime = now + REPATH_PERIOD;
                        rp.tx = assignedPos.f_82479_;
                        rp.ty = assignedPos.f_82480_;
                        rp.tz = assignedPos.f_82481_;
                    }
                }
            }
        }
    }
}
