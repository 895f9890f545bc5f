// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (SRG names kept): keeps health, equipment per slot, effects, attributes and last attacker; hurt posts Forge's attack/hurt/death events.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Brain<? extends LivingEntity> brain = new Brain<>();
    private final RandomSource random = RandomSource.m_216327_();
    private float health;
    @Nullable private LivingEntity lastHurtByMob;
    private ItemStack useItem = ItemStack.f_41583_;
    @Nullable private net.minecraft.core.BlockPos sleepingPos;

    /** Builds a living entity at full health. */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // ---- health ----

    /** getHealth. */
    public float m_21223_() { return health; }

    /** setHealth: kept between 0 and the max health. */
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    /** getMaxHealth: the MAX_HEALTH attribute. */
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }

    /** isDeadOrDying. */
    public boolean m_21224_() { return health <= 0.0F; }

    /** isAlive: not removed and not dead. */
    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** getArmorValue: the ARMOR attribute, rounded down. */
    public int m_21230_() { return (int) Math.floor(m_21051_(Attributes.f_22284_).m_22135_()); }

    /** isBaby: grown-ups unless a subclass says otherwise. */
    public boolean m_6162_() { return false; }

    /** onClimbable: the block at the feet is a ladder. */
    public boolean m_6147_() {
        return m_9236_() != null && m_9236_().m_8055_(m_20183_()).m_60734_() instanceof net.minecraft.world.level.block.LadderBlock;
    }

    /**
     * hurt: posts LivingAttackEvent (cancelled means no damage), then LivingHurtEvent (whose amount
     * is what is taken), lowers health and, at 0, posts LivingDeathEvent and removes the entity.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        float taken = hurt.getAmount();
        if (taken <= 0.0F) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        m_21153_(health - taken);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die: posts LivingDeathEvent; unless cancelled, the entity is removed as killed. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            // A cancelled death leaves the entity standing, as Forge does.
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        m_142687_(RemovalReason.KILLED);
    }

    /** getLastHurtByMob. */
    @Nullable
    public LivingEntity m_21188_() { return lastHurtByMob; }

    /** isSleeping. */
    public boolean m_5803_() { return sleepingPos != null; }

    // ---- equipment ----

    /** getItemBySlot. */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** getMainHandItem. */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    /** getOffhandItem. */
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** swing: the arm animation; nothing to keep without a renderer. */
    public void m_6674_(InteractionHand hand) {
    }

    /** isBlocking: raising a shield. */
    public boolean m_21254_() { return !useItem.m_41619_() && useItem.m_150930_(net.minecraft.world.item.Items.f_42740_); }

    /** stopUsingItem. */
    public void m_5810_() { useItem = ItemStack.f_41583_; }

    // ---- effects ----

    /** addEffect: replaces a weaker or shorter instance of the same effect. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old != null && old.m_19564_() > effect.m_19564_()) return false;
        activeEffects.put(effect.m_19544_(), effect);
        return true;
    }

    /** hasEffect. */
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    /** removeEffect. */
    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }

    // ---- attributes ----

    /** getAttribute: every attribute is present, starting at its default value. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    // ---- misc ----

    /** getBrain. */
    public Brain<?> m_6274_() { return brain; }

    /** getRandom. */
    public RandomSource m_217043_() { return random; }

    /** hasLineOfSight: within 128 blocks and in the same level; no ray is traced. */
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_() && m_20280_(other) < 128.0 * 128.0;
    }

    /** isDeadOrDying under its Mojang name (climb/RecruitClimbManager calls it). */
    public boolean isDeadOrDying() { return m_21224_(); }
}
