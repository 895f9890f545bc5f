/*
 * Listens for hurt events and, after a chain of early returns (server side, feature enabled,
 * victim a player or recruit, damage credited to a village-owned worker), multiplies the pending
 * damage amount in place.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales the damage that village-owned workers deal to players and recruits by the
 * {@code WORKER_DAMAGE_MULT} config value.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class WorkerDamageReduction {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return; // server-side only
        if (!VRConfig.COMMON.WORKER_DAMAGE_REDUCTION_ENABLED.get()) return;

        Entity victim = event.getEntity();
        // Only damage to players and recruits is reduced.
        if (!(victim instanceof Player) && !(victim instanceof AbstractRecruitEntity)) return;

        Entity responsible = event.getSource().m_7639_();
        if (!(responsible instanceof AbstractWorkerEntity worker)) return;
        // A worker with any owner other than the village fake owner, including no owner at all,
        // deals full damage.
        if (!VillageFactionManager.FAKE_OWNER.equals(worker.getOwnerUUID())) return;

        double mult = VRConfig.COMMON.WORKER_DAMAGE_MULT.get();
        // The product is cast back to float; with a multiplier of 0.5, 8 damage becomes 4, and 1.0
        // leaves it unchanged.
        event.setAmount((float) (event.getAmount() * mult));
    }
}
