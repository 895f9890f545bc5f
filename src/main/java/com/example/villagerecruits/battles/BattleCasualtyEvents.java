package com.example.villagerecruits.battles;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts fallen battle troops by watching them leave the level.
 *
 * <p>A Recruit removed because its chunk or player unloaded does not count as
 * fallen. Only {@code VR_Battle}-tagged entities count.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BattleCasualtyEvents {

    /**
     * Holds only static event handlers.
     */
    private BattleCasualtyEvents() {}

    /**
     * Only a tagged Recruit removed for a non-unload reason counts. Kills, discards and dimension
     * changes all count as fallen.
     */
    @SubscribeEvent
    public static void onCombatantRemoved(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) {
            return;
        }
        if (!recruit.getPersistentData().m_128471_(BattleData.TAG_BATTLE)) {
            return;
        }
        Entity.RemovalReason reason = recruit.m_146911_();
        // With no reason, or after a chunk or player unload, the entity may return, so it is not
        // counted as a casualty.
        if (reason == null
                || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
            return;
        }
        // An id that is in no active battle is ignored there.
        BattleData.noteFallen(recruit.m_20148_());
    }
}
