package com.example.villagerecruits.technology;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;

/**
 * Battle Medics: recruits of a faction with the tech throw splash healing potions at the most
 * wounded friendly nearby, from a small magazine of charges that refills after a cooldown.
 * Medics are marked with a symbol in their name tag.
 */
public final class BattleMedics {
    private BattleMedics() {}

    /**
     * Per-medic state is keyed by entity UUID and held only in these static maps. It is dropped
     * only by reset, not when a recruit dies. No CHARGES entry means a full magazine.
     */
    private static final Map<UUID, Integer> CHARGES = new HashMap<>();
    private static final Map<UUID, Long> RECOVER_AT = new HashMap<>();
    private static final Map<UUID, Long> NEXT_THROW = new HashMap<>();
    // While set and in the future, the medic is busy healing.
    private static final Map<UUID, Long> TREATING = new HashMap<>();

    /** Spacing between throws, ticks. */
    private static final int THROW_SPACING_TICKS = 20;
    /** How long a heal marks the medic as treating, ticks (~1.5 s). */
    private static final int TREATING_TICKS = 30;

    /** True while {@code medic} is marked as treating. */
    public static boolean isTreating(LivingEntity medic, long gameTime) {
        if (medic == null) return false;
        Long until = TREATING.get(medic.m_20148_());
        return until != null && gameTime < until;
    }

    /** Run the medic logic for one recruit. */
    public static void tick(ServerLevel level, AbstractRecruitEntity recruit) {
        if (level == null || recruit == null || recruit.m_21224_()) return;

        // Recruits without a faction id are not medics, and their name is left as it is.
        String factionId = recruit.getPersistentData().m_128461_("VillageFactionID");
        if (factionId == null || factionId.isEmpty()) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;

        // Losing the tech takes the symbol off on the next tick.
        if (TechAccess.effectiveLevel(faction, Technology.BATTLE_MEDICS) <= 0) {
            markMedic(recruit, false);
            return;
        }
        markMedic(recruit, true);

        long now = level.m_46467_();
        UUID id = recruit.m_20148_();

        Long next = NEXT_THROW.get(id);
        // Throw spacing is checked before the magazine, so an empty medic waits for both.
        if (next != null && now < next) return;

        int max = VRConfig.COMMON.TECH_BATTLE_MEDIC_CHARGES.get();
        // A medic seen for the first time starts full. Changing the charge setting only affects
        // medics with no entry yet, or at their next refill. A setting of 0 or less means the
        // medic never throws.
        int left = CHARGES.getOrDefault(id, max);
        if (left <= 0) {
            Long back = RECOVER_AT.get(id);
            if (back == null || now < back) return;
            left = max;
            CHARGES.put(id, left);
            RECOVER_AT.remove(id);
        }

        LivingEntity patient = findWounded(level, recruit, factionId);
        // With no patient, no charge is used and no spacing is set, so the search runs again next
        // tick.
        if (patient == null) return;

        // Healing first: mark the medic as treating and drop a target that is not retaliation.
        if (VRConfig.COMMON.TECH_BATTLE_MEDIC_HEALING_FIRST.get()) {
            TREATING.put(id, now + TREATING_TICKS);
            LivingEntity current = recruit.m_5448_();
            // Only a target other than the medic's last attacker is dropped, so the medic still
            // fights back.
            if (current != null && !isRetaliation(recruit, current)) recruit.m_6710_(null);
        }

        throwHealing(level, recruit, patient);
        // With 3 charges, throws land at t, t+20 and t+40. The magazine refills at t+40 plus the
        // cooldown.
        CHARGES.put(id, left - 1);
        NEXT_THROW.put(id, now + THROW_SPACING_TICKS);
        if (left - 1 <= 0) {
            RECOVER_AT.put(id, now + VRConfig.COMMON.TECH_BATTLE_MEDIC_COOLDOWN_TICKS.get());
            // Treating ends as soon as the magazine is empty, so the medic is free to fight during
            // the cooldown.
            TREATING.remove(id); // magazine spent
        }
    }

    /** Is {@code target} the entity that last hurt the medic? */
    public static boolean isRetaliation(LivingEntity recruit, LivingEntity target) {
        return target != null && recruit.m_21188_() == target;
    }

    /** Adds or removes the medic symbol in the recruit's name tag. */
    private static void markMedic(AbstractRecruitEntity medic, boolean on) {
        String symbol = VRConfig.COMMON.TECH_BATTLE_MEDIC_SYMBOL.get();
        if (symbol == null || symbol.isEmpty()) return;
        if (medic.m_7770_() == null) return;
        String cur = medic.m_7770_().getString();
        // The check makes repeated calls harmless. A name that already contains the symbol
        // anywhere counts as marked.
        boolean marked = cur.contains(symbol);
        if (on == marked) return;
        if (on) {
            // The symbol is prefixed with the red colour code and a space. The removal branch
            // strips exactly those.
            medic.m_6593_(Component.m_237113_("\u00a7c" + symbol + " " + cur));
            medic.m_20340_(true); // keep the name tag visible
        } else {
            // Take exactly ONE copy back out, with its colour code and trailing space.
            int at = cur.indexOf(symbol);
            String rest = cur.substring(at + symbol.length());
            String head = cur.substring(0, at);
            if (head.endsWith("\u00a7c")) head = head.substring(0, head.length() - 2);
            if (rest.startsWith(" ")) rest = rest.substring(1);
            medic.m_6593_(Component.m_237113_(head + rest));
        }
    }

    /** The most-hurt friendly within medic range with no enemy standing over it, or null. */
    private static LivingEntity findWounded(ServerLevel level, AbstractRecruitEntity medic, String factionId) {
        double range = VRConfig.COMMON.TECH_BATTLE_MEDIC_RANGE.get();
        double below = VRConfig.COMMON.TECH_BATTLE_MEDIC_HEAL_BELOW.get();
        double safe = VRConfig.COMMON.TECH_BATTLE_MEDIC_SAFE_RADIUS.get();

        LivingEntity best = null;
        double worst = Double.MAX_VALUE;

        AABB box = medic.m_20191_().m_82400_(range);
        // The box is widened by the safe radius so hostiles near a patient at the edge of range
        // are still found. A negative radius counts as 0.
        List<LivingEntity> around = level.m_45976_(LivingEntity.class, box.m_82400_(Math.max(0, safe)));
        // Gather the hostiles once, before checking candidates.
        List<LivingEntity> hostiles = new ArrayList<>();
        for (LivingEntity e : around) {
            if (e == medic || e.m_21224_()) continue;
            // Players skipped here are also skipped as patients below.
            if (e instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_())) continue;
            if (FactionTargeting.isEnemy(medic, e)) hostiles.add(e);
        }

        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == medic || e.m_21224_()) continue;
            float max = e.m_21233_();
            if (max <= 0) continue;
            // Example: 6 of 20 gives 0.3. Only fractions below the heal-below setting qualify. A
            // max of 0 or less was skipped above to avoid dividing by zero.
            double frac = e.m_21223_() / max;
            if (frac >= below) continue;

            // Only non-enemy players and recruits are patients.
            boolean friendly;
            if (e instanceof ServerPlayer p) {
                if (p.m_7500_() || p.m_5833_()) continue;
                friendly = !FactionTargeting.isEnemy(medic, p);
            } else if (e instanceof AbstractRecruitEntity r) {
                friendly = !FactionTargeting.isEnemy(medic, r);
            } else {
                // Other living entities are never patients.
                continue;
            }
            if (!friendly) continue;

            // A safe radius of 0 or less turns this check off.
            if (safe > 0 && enemyStandingOver(e, hostiles, safe)) continue;

            // Strictly less than, so on a tie the first patient found is kept.
            if (frac < worst) {
                worst = frac;
                best = e;
            }
        }
        return best;
    }

    /** Is one of the pre-gathered hostiles within {@code safe} blocks of {@code patient}? */
    private static boolean enemyStandingOver(LivingEntity patient,
                                             List<LivingEntity> hostiles, double safe) {
        // Squared distances avoid a square root. A radius of 4 compares against 16.
        double r2 = safe * safe;
        for (LivingEntity h : hostiles) {
            if (h.m_20280_(patient) <= r2) return true;
        }
        return false;
    }

    /** Throw a splash healing potion at {@code patient} on a slight upward arc. */
    private static void throwHealing(ServerLevel level, AbstractRecruitEntity medic, LivingEntity patient) {
        ItemStack potion = PotionUtils.m_43549_(new ItemStack(Items.f_42736_), Potions.f_43581_); // HEALING
        ThrownPotion thrown = new ThrownPotion(level, medic);
        thrown.m_37446_(potion);

        double dx = patient.m_20185_() - medic.m_20185_();
        double dy = patient.m_20227_(0.35) - thrown.m_20186_();
        double dz = patient.m_20189_() - medic.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);

        // velocity, inaccuracy
        thrown.m_6686_(dx, dy + flat * 0.2, dz, 0.65F, 3.0F);
        level.m_7967_(thrown);

        level.m_6263_(null, medic.m_20185_(), medic.m_20186_(), medic.m_20189_(),
                SoundEvents.f_12437_, SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    /** Drop all per-medic state. */
    public static void reset() {
        CHARGES.clear();
        RECOVER_AT.clear();
        NEXT_THROW.clear();
        TREATING.clear();
    }
}
