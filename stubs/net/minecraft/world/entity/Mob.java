// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob (SRG names kept): keeps goal and target selectors, target, navigation and controls, persistence, leash holder and home restriction.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {

    /** goalSelector. */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector. */
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private final MoveControl moveControl = new MoveControl(this);
    private final JumpControl jumpControl = new JumpControl(this);
    private final Sensing sensing = new Sensing(this);
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    @Nullable private Entity leashHolder;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    /** Builds a mob. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** getTarget. */
    @Nullable
    public LivingEntity m_5448_() { return target; }

    /** setTarget. */
    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }

    /** getNavigation. */
    public PathNavigation m_21573_() { return navigation; }

    /** getLookControl. */
    public LookControl m_21563_() { return lookControl; }

    /** getMoveControl. */
    public MoveControl m_21566_() { return moveControl; }

    /** getJumpControl. */
    public JumpControl m_21569_() { return jumpControl; }

    /** getSensing. */
    public Sensing m_21574_() { return sensing; }

    /** setPersistenceRequired. */
    public void m_21530_() { this.persistenceRequired = true; }

    /** isPersistenceRequired. */
    public boolean m_21532_() { return persistenceRequired; }

    /** isLeashed. */
    public boolean m_21523_() { return leashHolder != null; }

    /** restrictTo: a home area around a centre. */
    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    /** getRestrictCenter. */
    public BlockPos m_21534_() { return restrictCenter; }

    /** hasRestriction. */
    public boolean m_21536_() { return restrictRadius != -1.0F; }

    /** clearRestriction. */
    public void m_147271_() { this.restrictRadius = -1.0F; }

    /** getNavigation under its Mojang name (climb/RecruitClimbManager calls it). */
    public PathNavigation getNavigation() { return m_21573_(); }

    /** getTarget under its Mojang name (climb/RecruitClimbManager calls it). */
    public LivingEntity getTarget() { return m_5448_(); }

    /** finalizeSpawn: a freshly spawned mob keeps the group data handed to it; vanilla's random gear is not rolled. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        return spawnData;
    }
}
