// Stand-in for Recruits' com.talhanation.recruits.VillagerEvents: turns a villager into a villager noble.
package com.talhanation.recruits;

import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

/** Recruits' villager event handler. */
public class VillagerEvents {
    /** Replaces the villager with a noble at its place, keeping its name; the villager is removed. */
    public static void createNobleVillager(Villager villager) {
        Level level = villager.m_9236_();
        VillagerNobleEntity noble = ModEntityTypes.VILLAGER_NOBLE.get().m_20615_(level);
        if (noble == null) return;
        noble.m_7678_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_(), villager.m_146908_(),
                villager.m_146909_());
        if (villager.m_8077_()) noble.m_6593_(villager.m_7770_());
        noble.initSpawn();
        level.m_7967_(noble);
        villager.m_146870_();
    }
}
