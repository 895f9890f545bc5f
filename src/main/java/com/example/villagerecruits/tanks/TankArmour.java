package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.events.FirearmModFlags;
import com.example.villagerecruits.technology.ArmourAlarm;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tank damage rules. Attacks are cancelled on crew sheltered in a tank, on
 * friends run over by an allied tank, and on a tank hit by its own ordnance,
 * by explosions or unattributed damage (when blast-proof), by musket shots
 * (unless the shooter's faction has armour-piercing) and by arrows. Musket
 * shots and arrows that bounce off raise the {@link ArmourAlarm} for the
 * shooter's faction. Tanks also take reduced fall damage.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class TankArmour {

    private static final String MUSKET_MOD = "musketmod";

    private TankArmour() {
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        if (event == null || event.getEntity() == null) return;
        if (crewIsSheltered(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (ranOverAFriend(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (!TankBridge.isTank(event.getEntity())) return;
        // A tank's own ordnance does not hurt it.
        if (isSelfInflicted(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }
        // A blast-proof tank ignores explosions and damage with no source.
        if (VRConfig.COMMON.TANK_BLAST_PROOF.get() && TankBridge.isTank(event.getEntity())
                && (event.getSource().m_269533_(DamageTypeTags.f_268415_)
                        || unattributable(event.getSource()))) {
            event.setCanceled(true);
            return;
        }
        if (!VRConfig.COMMON.TANK_MUSKET_PROOF.get()) return;
        Entity projectileEntity = event.getSource().m_7640_();
        if (isMusketShot(projectileEntity)) {
            // Armour-piercing tech lets musket fire through.
            if (shooterHasArmorPiercing(event.getSource().m_7639_())) return;
            noteArmourMet(event.getEntity(), event.getSource().m_7639_());
            event.setCanceled(true);
            return;
        }
        // Arrows bounce off the plate as well.
        if (isArrow(projectileEntity)) {
            noteArmourMet(event.getEntity(), event.getSource().m_7639_());
            event.setCanceled(true);
        }
    }

    private static void noteArmourMet(Entity tank,
                                      Entity shooter) {
        // Tells the shooter's faction that its fire met armour.
        if (shooter instanceof LivingEntity shooterLiving
                && tank.m_9236_() instanceof ServerLevel metLevel) {
            try {
                ArmourAlarm.note(
                        metLevel, FactionTargeting.factionOf(shooterLiving));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * With the friendly-ram rule on, unattributed damage to a non-tank victim
     * is cancelled when the nearby tank is allied with the victim.
     * See {@link TankRamGuard#nearbyTank}.
     */
    private static boolean ranOverAFriend(LivingEntity victim, DamageSource source) {
        if (!VRConfig.COMMON.TANK_SPARE_FRIENDLY_RAM.get() || victim == null || source == null) return false;
        if (!unattributable(source)) return false;
        if (TankBridge.isTank(victim)) return false;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return false;
        Entity tank = TankRamGuard.nearbyTank(
                level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_());
        return tank instanceof LivingEntity t
                && FactionTargeting.areAllied(t, victim);
    }

    /**
     * Crew members riding a tank are shielded from attacks, except damage
     * carrying the f_268738_ tag.
     */
    private static boolean crewIsSheltered(LivingEntity victim,
                                           DamageSource source) {
        if (!VRConfig.COMMON.TANK_CREW_PROTECTED.get()) return false;
        if (!victim.getPersistentData().m_128471_("VR_TankCrew")) return false;
        if (!victim.m_20159_() || !TankBridge.isTank(victim.m_20202_())) return false;
        return source == null
                || !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /** Tanks take fall damage reduced by TANK_FALL_DAMAGE_REDUCTION. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event == null || event.getEntity() == null) return;
        if (!TankBridge.isTank(event.getEntity())) return;
        if (!event.getSource().m_269533_(
                DamageTypeTags.f_268549_)) return;
        double keep = 1.0 - VRConfig.COMMON.TANK_FALL_DAMAGE_REDUCTION.get();
        event.setAmount((float) Math.max(0.0, event.getAmount() * keep));
    }

    /** True when the victim carries a "VR_TankJob" tag and the causer is the
     *  victim itself or carries the same tag. */
    private static boolean isSelfInflicted(Entity victim,
                                           Entity causer) {
        if (causer == null) return false;
        String key = "VR_TankJob";
        String mine = victim.getPersistentData().m_128461_(key);
        if (mine == null || mine.isEmpty()) return false;
        if (victim == causer) return true;
        return mine.equals(causer.getPersistentData().m_128461_(key)); // our round on our machine
    }

    /**
     * Damage with neither a causing nor a direct entity, apart from damage
     * carrying the f_268549_ or f_268738_ tag.
     */
    private static boolean unattributable(DamageSource source) {
        return source != null
                && source.m_7639_() == null && source.m_7640_() == null
                && !source.m_269533_(DamageTypeTags.f_268549_)
                && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    private static boolean isMusketShot(Entity e) {
        if (e == null) return false;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && MUSKET_MOD.equals(key.m_135827_());
    }

    private static boolean isArrow(Entity e) {
        if (!(e instanceof AbstractArrow)) return false;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Firearm mods' projectiles built on AbstractArrow don't count as arrows.
        return key == null || !FirearmModFlags.isFirearmNamespace(key.m_135827_());
    }

    /** True when the shooter's faction has the armour-piercing technology active. */
    private static boolean shooterHasArmorPiercing(Entity shooterEntity) {
        if (!(shooterEntity instanceof LivingEntity shooter)) return false;
        try {
            String faction = FactionTargeting.factionOf(shooter);
            return faction != null
                    && TechAccess.isActive(
                            faction, Technology.ARMOR_PIERCING);
        } catch (Throwable t) {
            return false;
        }
    }
}
