/*
 * Records, per recruit, the time of its latest attack event as victim or attacker, the UUID of the
 * other party, and the time it was last hurt by a source outside the tested damage-type tag. The
 * Forge attack handler fills a weak map, and the query methods compare a caller-supplied current
 * time with those stamps inside a window. Entries go away once a recruit is no longer strongly
 * reachable, and reset clears them all.
 */
package com.example.villagerecruits.util;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "village_recruits")
public final class RecruitCombatActivity {
    private RecruitCombatActivity() {}

    /**
     * Mutable per-recruit record: tick and other change on every event involving the recruit,
     * while hurtTick changes only when the recruit is the victim of an untagged source.
     */
    private static final class Hit {
        long tick;
        UUID other;
        long hurtTick;
    }
    /**
     * Weak keys, so this map does not hold recruits in memory; it is a plain WeakHashMap with no
     * synchronisation.
     */
    private static final WeakHashMap<AbstractRecruitEntity, Hit> LAST = new WeakHashMap<>();

    public static void reset() { LAST.clear(); }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        Entity attacker = event.getSource().m_7639_();
        // The level's time value, stamped onto both parties so the query methods can measure
        // elapsed time against it.
        long now = victim.m_9236_().m_46467_();
        if (victim instanceof AbstractRecruitEntity recruit) {
            note(recruit, now, attacker == null ? null : attacker.m_20148_());
            // note has just created or updated this recruit's entry, so get cannot return null
            // here; tagged sources still count as combat but do not mark the recruit as hurt.
            if (!event.getSource().m_269533_(DamageTypeTags.f_268549_)) LAST.get(recruit).hurtTick = now;
        }
        // When one recruit hits another, both entries are updated, and each one points at the
        // other's UUID.
        if (attacker instanceof AbstractRecruitEntity attackerRecruit) note(attackerRecruit, now, victim.m_20148_());
    }

    private static void note(AbstractRecruitEntity recruit, long now, UUID other) {
        // A new Hit starts with hurtTick 0, which recentlyHurt reads as never hurt.
        Hit h = LAST.computeIfAbsent(recruit, k -> new Hit());
        h.tick = now;
        h.other = other;
    }

    public static boolean recentCombat(AbstractRecruitEntity recruit, long now, int within) {
        Hit h = LAST.get(recruit);
        // The window is inclusive: with now 100 and tick 80, within 20 gives true and within 19
        // gives false.
        return h != null && now - h.tick <= within;
    }

    public static boolean recentlyHurt(AbstractRecruitEntity recruit, long now, int within) {
        Hit h = LAST.get(recruit);
        return h != null && h.hurtTick > 0L && now - h.hurtTick <= within;
    }

    public static UUID recentOpponent(AbstractRecruitEntity recruit, long now, int within) {
        Hit h = LAST.get(recruit);
        // A null opponent can also mean the recruit was hit by a source with no attacking entity.
        return h != null && now - h.tick <= within ? h.other : null;
    }
}
