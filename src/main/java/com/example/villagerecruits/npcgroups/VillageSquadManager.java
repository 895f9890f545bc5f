package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.tanks.FactoryGuards;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Village soldiers on a special duty - factory guards at their posts, tank crews, convoy members
 * and scouts - form squads that keep their own orders, so the garrison goals leave them alone.
 * The tick keeps the village groups consistent ({@link VillageRecruitGroupSanity}), refreshes the
 * squad roster once a second and looks after fallen leaders ({@link StuckRecoveryManager}).
 */
public final class VillageSquadManager {

    private VillageSquadManager() {}

    /** Recruits currently on squad duty, refreshed every {@link #REFRESH} ticks. */
    private static final Set<UUID> MANAGED = new HashSet<>();
    private static final long REFRESH = 20L;

    /** True when the recruit is on squad duty. */
    public static boolean isManaged(UUID recruit) {
        return recruit != null && MANAGED.contains(recruit);
    }

    /** True when every member of the group is on squad duty (and it has members). */
    public static boolean isManagedGroup(VillageNPCGroupManager.NPCGroup group) {
        if (group == null || group.members.isEmpty()) return false;
        for (UUID id : group.members) {
            if (!MANAGED.contains(id)) return false;
        }
        return true;
    }

    /** Runs every tick on the overworld. */
    public static void tick(ServerLevel level) {
        VillageRecruitGroupSanity.processSanityTick(level);
        if (level.m_46467_() % REFRESH != 0L) return;
        refresh(level);
        StuckRecoveryManager.tick(level);
    }

    private static void refresh(ServerLevel level) {
        MANAGED.clear();
        for (Entity e : level.m_142646_().m_142273_()) {
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && onDuty(r)) MANAGED.add(r.m_20148_());
        }
    }

    private static boolean onDuty(AbstractRecruitEntity r) {
        CompoundTag pd = r.getPersistentData();
        return pd.m_128471_("VR_TankCrew") || pd.m_128471_("VR_Convoy") || pd.m_128471_("VR_ConvoyRaider")
                || pd.m_128471_("VR_Scout") || FactoryGuards.isGuard(r);
    }
}
