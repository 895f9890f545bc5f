/*
 * Promotes recruits to elites and runs their periodic abilities. maybeMakeElite checks config, the
 * persistent flag and a random roll, then hands off to makeElite. makeElite writes the flag, adds
 * UUID-keyed attribute modifiers, names the recruit, may equip it and applies long effects.
 * tickEliteAbilities acts only for flagged recruits on game ticks divisible by 20, calling
 * BattleMedics and the second-wind burst. All calls share one static Random and one cooldown map
 * keyed by entity UUID.
 */
package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.technology.BattleMedics;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Elite recruits: a random-chance promotion of recruits with boosted attributes,
 * a red custom name, optional enchanted equipment and a second-wind ability when
 * low on health during a fight.
 *
 * Tag: "VR_Elite" in the entity's persistent data.
 */
public final class EliteRecruitManager {

    /**
     * Key in the entity's persistent data. isElite and tickEliteAbilities read it, and makeElite
     * writes it.
     */
    public static final String ELITE_FLAG = "VR_Elite";

    private static final Random RANDOM = new Random();

    /**
     * Fixed ids let applyAdd and applyMult see that a modifier is already on an attribute, so a
     * repeated promotion never stacks a second copy.
     */
    private static final UUID MOD_HEALTH = UUID.fromString("b1e5c0de-0000-4000-8000-000000000001");
    private static final UUID MOD_DAMAGE = UUID.fromString("b1e5c0de-0000-4000-8000-000000000002");
    private static final UUID MOD_ATKSPD = UUID.fromString("b1e5c0de-0000-4000-8000-000000000003");
    private static final UUID MOD_SPEED = UUID.fromString("b1e5c0de-0000-4000-8000-000000000004");
    private static final UUID MOD_ARMOR = UUID.fromString("b1e5c0de-0000-4000-8000-000000000005");
    private static final UUID MOD_TOUGH = UUID.fromString("b1e5c0de-0000-4000-8000-000000000006");
    private static final UUID MOD_KBRES = UUID.fromString("b1e5c0de-0000-4000-8000-000000000007");

    /** Elite display names. The red colour code is applied at assignment time. */
    private static final List<String> ELITE_NAMES = List.of(
        "Bloodfang", "The Undying Fish", "Ironchad", "Warbringer", "Skullcrusher",
        "The Butcher", "Dreadlord", "Ravager", "Doorhammer", "The Immortal",
        "Happywarden", "Stormblade", "The Relentless", "Grimjaw",
        "Ashmantle", "Gravewind", "Ironvow", "Duskreaver", "Thornhelm",
        "Emberfist", "Coldspire", "Living Villager");

    /** Second-wind cooldown per elite, in game ticks. */
    private static final Map<UUID, Long> SECOND_WIND_COOLDOWN = new HashMap<>();
    /**
     * 20 × 30 = 600 game ticks between second-wind triggers for one recruit.
     */
    private static final long SECOND_WIND_COOLDOWN_TICKS = 20L * 30L;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private EliteRecruitManager() {}

    /**
     * A null entity counts as not elite.
     */
    public static boolean isElite(Entity e) {
        return e != null && e.getPersistentData().m_128471_(ELITE_FLAG);
    }

    /**
     * Roll to make this recruit an elite. A no-op unless elites are enabled, the
     * recruit is not already an elite, and the spawn-chance roll succeeds.
     */
    public static void maybeMakeElite(ServerLevel level, AbstractRecruitEntity recruit) {
        if (!VRConfig.COMMON.ELITE_ENABLED.get()) return;
        if (recruit == null) return;
        if (isElite(recruit)) return;
        // The roll passes only when nextDouble in [0,1) falls below the chance. With 0.05, a draw
        // of 0.03 promotes and 0.07 returns. A chance of 0 or less never promotes, and 1 or more
        // always does.
        if (RANDOM.nextDouble() >= VRConfig.COMMON.ELITE_SPAWN_CHANCE.get()) return;
        makeElite(level, recruit);
    }

    /** Unconditionally promote a recruit to elite. */
    public static void makeElite(ServerLevel level, AbstractRecruitEntity recruit) {
        // The flag is set before anything else, so later maybeMakeElite calls stop at the isElite
        // check even if a step below fails.
        recruit.getPersistentData().m_128379_(ELITE_FLAG, true);

        applyMult(recruit, Attributes.f_22276_, MOD_HEALTH, VRConfig.COMMON.ELITE_HEALTH_MULT.get());
        applyMult(recruit, Attributes.f_22281_, MOD_DAMAGE, VRConfig.COMMON.ELITE_DAMAGE_MULT.get());
        applyMult(recruit, Attributes.f_22283_, MOD_ATKSPD, VRConfig.COMMON.ELITE_ATTACK_SPEED_MULT.get());
        applyMult(recruit, Attributes.f_22279_, MOD_SPEED, VRConfig.COMMON.ELITE_SPEED_MULT.get());
        applyAdd(recruit, Attributes.f_22284_, MOD_ARMOR, VRConfig.COMMON.ELITE_ARMOR_BONUS.get());
        applyAdd(recruit, Attributes.f_22285_, MOD_TOUGH, VRConfig.COMMON.ELITE_ARMOR_TOUGHNESS_BONUS.get());
        applyAdd(recruit, Attributes.f_22278_, MOD_KBRES, VRConfig.COMMON.ELITE_KNOCKBACK_RESIST.get());
        // Runs after the modifiers are added, so the value read from m_21233_ already includes
        // them.
        recruit.m_21153_(recruit.m_21233_());

        applyName(recruit);

        if (VRConfig.COMMON.ELITE_GIVE_EQUIPMENT.get()) {
            equipElite(recruit);
        }

        // Long-lasting hidden effects; the second one only when abilities are enabled.
        recruit.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 999999, 0, false, false));
        if (VRConfig.COMMON.ELITE_ABILITIES_ENABLED.get()) {
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 999999, 0, false, false));
        }
    }

    /**
     * Active behaviours; only acts once per second of game time.
     */
    public static void tickEliteAbilities(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return;
        // Reads the flag directly. The null case has already returned at the line above.
        if (!recruit.getPersistentData().m_128471_(ELITE_FLAG)) return;
        if (!VRConfig.COMMON.ELITE_ABILITIES_ENABLED.get()) return;
        long now = level.m_46467_();
        // Uses world time rather than a per-entity offset, so every elite acts on the same ticks.
        if (now % 20L != 0L) return;

        // Runs before the target checks, so it happens every 20 ticks even when the recruit has no
        // target.
        BattleMedics.tick(level, recruit);
        LivingEntity target = recruit.m_5448_();
        if (target == null || target.m_21224_()) return;
        if (recruit.m_21224_()) return;

        // Second wind: triggers below 40% HP while fighting, once per cooldown.
        float maxHp = recruit.m_21233_();
        // For example, if m_21233_ returns 20, the method returns here unless m_21223_ is 8 or
        // less.
        if (recruit.m_21223_() > maxHp * 0.4f) return;

        UUID id = recruit.m_20148_();
        // A recruit with no entry gets 0 as its last trigger, so its first trigger needs world
        // time of at least 600.
        long last = SECOND_WIND_COOLDOWN.getOrDefault(id, 0L);
        // If the last trigger was at 1000, the next can happen at 1600 or later. Calls in between
        // do nothing.
        if (now >= last + SECOND_WIND_COOLDOWN_TICKS) {
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 1, false, false));
            recruit.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120, 0, false, false));
            // Records the trigger time under the entity UUID that starts the cooldown.
            SECOND_WIND_COOLDOWN.put(id, now);
            level.m_6263_(null, recruit.m_20185_(), recruit.m_20186_(), recruit.m_20189_(),
                SoundEvents.f_12513_, SoundSource.HOSTILE, 0.7f, 1.2f);
        }
    }

    private static void applyAdd(AbstractRecruitEntity recruit, Attribute attr, UUID id, double amount) {
        // Zero or negative bonuses add no modifier.
        if (amount <= 0.0) return;
        AttributeInstance inst = recruit.m_21051_(attr);
        if (inst == null) return;
        // An existing modifier with this id means the bonus is already applied, so the method
        // returns.
        if (inst.m_22111_(id) != null) return;
        inst.m_22125_(new AttributeModifier(id, "vr_elite", amount, AttributeModifier.Operation.ADDITION));
    }

    private static void applyMult(AbstractRecruitEntity recruit, Attribute attr, UUID id, double mult) {
        AttributeInstance inst = recruit.m_21051_(attr);
        if (inst == null) return;
        if (inst.m_22111_(id) != null) return;
        // MULTIPLY_TOTAL scales the final value by (1 + amount), so passing mult − 1 gives an
        // overall factor of mult. With 1.5 the amount is 0.5 and the value grows by half. With 1.0
        // a zero modifier is still added.
        inst.m_22125_(new AttributeModifier(id, "vr_elite", mult - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void applyName(AbstractRecruitEntity recruit) {
        // Picks uniformly from the list, so two elites can share a name.
        String name = ELITE_NAMES.get(RANDOM.nextInt(ELITE_NAMES.size()));
        // The section-sign prefix is the colour code the list comment refers to.
        recruit.m_6593_(Component.m_237113_("\u00A74" + name));
        recruit.m_20340_(true);
    }

    private static void equipElite(AbstractRecruitEntity recruit) {
        // Enchanted armour set and sword. Wrapped defensively so equipping can
        // never break elite promotion outright.
        try {
            // Slots are filled one at a time, so if a later step throws, the items already set
            // stay in place.
            ItemStack helm = new ItemStack(Items.f_42480_);
            helm.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.HEAD, helm);
            ItemStack chest = new ItemStack(Items.f_42481_);
            chest.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.CHEST, chest);
            ItemStack legs = new ItemStack(Items.f_42482_);
            legs.m_41663_(Enchantments.f_44965_, 4);
            recruit.m_8061_(EquipmentSlot.LEGS, legs);
            ItemStack boots = new ItemStack(Items.f_42483_);
            boots.m_41663_(Enchantments.f_44967_, 4);
            recruit.m_8061_(EquipmentSlot.FEET, boots);

            ItemStack sword = new ItemStack(Items.f_42393_);
            // The sword gets two enchantments, with levels 5 and 2.
            sword.m_41663_(Enchantments.f_44977_, 5);
            sword.m_41663_(Enchantments.f_44981_, 2);
            recruit.m_8061_(EquipmentSlot.MAINHAND, sword);
        } catch (Throwable ignored) {
            // best-effort equipment; the elite's stat boosts still apply
        }
    }
}
