package com.example.villagerecruits.firearms;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scales down musket damage dealt by a recruit whose village has {@link Technology#BASIC_FIREARMS} active
 * but not yet {@link Technology#MUSKETS}. The factor is {@code BASIC_FIREARM_DAMAGE_SCALE}; a factor of
 * 1 or more leaves damage untouched.
 *
 * <p>Musket damage is recognised by the {@code musketmod} namespace, so without that mod nothing is
 * reduced.</p>
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class BasicFirearmPenalty {

    private BasicFirearmPenalty() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() == null || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        float scale = VRConfig.COMMON.BASIC_FIREARM_DAMAGE_SCALE.get().floatValue();
        // A scale of 1 or more means no penalty, so return before any entity or faction lookup; a
        // scale above 1 never raises damage either.
        if (scale >= 1.0f) {
            return;
        }
        // Only hits whose causing entity is a recruit are scaled, because the recruit's team
        // decides the faction.
        if (!(event.getSource().m_7639_() instanceof AbstractRecruitEntity recruit)) {
            return;
        }
        if (!isMusketDamage(event)) {
            return;
        }
        VillageFaction faction = factionOf(recruit);
        if (faction == null) {
            return;
        }
        // Full gunpowder overrides the weakness entirely.
        if (TechAccess.isActive(faction, Technology.MUSKETS)) {
            return;
        }
        // With neither tech active nothing is scaled; the penalty belongs only to the
        // BASIC_FIREARMS stage.
        if (!TechAccess.isActive(faction, Technology.BASIC_FIREARMS)) {
            return;
        }
        // Example: a scale of 0.6 turns a 10-point musket hit into 6.
        event.setAmount(event.getAmount() * scale);
    }

    /**
     * True when the hit is musket fire: either the direct projectile is a {@code musketmod} entity, or the
     * recruit that caused it holds a {@code musketmod} item.
     */
    private static boolean isMusketDamage(LivingHurtEvent event) {
        /* The direct projectile, when it is not the shooter itself. */
        Entity direct = event.getSource().m_7640_();
        // When the direct entity is the shooter itself there is no projectile, so the held-item
        // test below decides.
        if (direct != null && direct != event.getSource().m_7639_()) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (id != null && "musketmod".equals(id.m_135827_())) {
                return true;
            }
        }
        /* Otherwise ask what is in the shooter's hand. */
        if (event.getSource().m_7639_() instanceof AbstractRecruitEntity recruit) {
            ResourceLocation held = ForgeRegistries.ITEMS.getKey(recruit.m_21205_().m_41720_());
            return held != null && "musketmod".equals(held.m_135827_());
        }
        return false;
    }

    private static VillageFaction factionOf(AbstractRecruitEntity recruit) {
        Team team = recruit.m_5647_();
        // A recruit with no team has no faction and takes no penalty.
        return team == null ? null : VillageFactionManager.getFaction(team.m_5758_());
    }
}
