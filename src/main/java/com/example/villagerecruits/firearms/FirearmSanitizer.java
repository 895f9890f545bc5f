package com.example.villagerecruits.firearms;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sanitizes the held gun of every recruit that joins a server-side level, via
 * {@link FirearmArsenal#sanitizeHeldGun}.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class FirearmSanitizer {

    private FirearmSanitizer() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Joins on a level where m_5776_ holds are skipped; per the class doc, only server-side
        // joins sanitize.
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity e = event.getEntity();
        if (!(e instanceof AbstractRecruitEntity recruit)) {
            return;
        }
        // Any failure is swallowed so the recruit still joins even when sanitizing fails.
        try {
            FirearmArsenal.sanitizeHeldGun(recruit);
        } catch (Throwable ignored) {
            /* never let the cleanup abort the join */
        }
    }
}
