package com.example.villagerecruits.faction;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Debug aid for soldiers pushing each other around at a village centre: with
 * {@link VillageFactionManager#DEBUG} on, logs each centre where recruits of the village's own team
 * overlap, and whether the team's collision rule still lets them push one another.
 */
public final class PushDiagnostics {

    private PushDiagnostics() {}

    /** How far around a centre to look. */
    private static final double RADIUS = 16.0;

    /** Runs every 40 ticks; does nothing unless debugging. */
    public static void tick(ServerLevel level) {
        if (!VillageFactionManager.DEBUG || level == null) return;
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            if (f.id == null) continue;
            PlayerTeam team = level.m_6188_().m_83489_(f.id);
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (!level.m_143340_(c)) continue;
                List<AbstractRecruitEntity> own = level.m_6443_(AbstractRecruitEntity.class,
                        new AABB(c).m_82400_(RADIUS),
                        r -> r.m_6084_() && r.m_5647_() != null && f.id.equals(r.m_5647_().m_5758_()));
                int overlapping = 0;
                for (AbstractRecruitEntity a : own) {
                    for (AbstractRecruitEntity b : own) {
                        if (a != b && a.m_20191_().m_82381_(b.m_20191_())) {
                            overlapping++;
                            break;
                        }
                    }
                }
                if (overlapping == 0) continue;
                String rule = team == null ? "no team" : String.valueOf(team.m_7156_());
                boolean pushOwn = team == null || team.m_7156_() == Team.CollisionRule.ALWAYS
                        || team.m_7156_() == Team.CollisionRule.PUSH_OWN_TEAM;
                System.out.println("[VR PUSH] " + f.id + " @ " + c.m_123341_() + "," + c.m_123343_() + ": "
                        + overlapping + "/" + own.size() + " recruits overlapping, collision rule " + rule
                        + (pushOwn ? " (own team pushes)" : ""));
            }
        }
    }
}
