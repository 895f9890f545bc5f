// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (SRG names kept): keeps position, rotation, motion, UUID, id, level, type, name, tags, persistent data, riding and removal state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Entity {

    /** Source of network ids, one per entity as in the game. */
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot, yHeadRot, yBodyRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    @Nullable private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private RemovalReason removalReason;
    private boolean noGravity;
    private boolean invisible;
    private boolean shiftKeyDown;
    private float maxUpStep = 0.6F;
    private boolean isAddedToWorld;

    /** noPhysics: the entity passes through blocks. */
    public boolean f_19794_;
    /** tickCount: ticks this entity has lived. */
    public int f_19797_;
    /** hasImpulse: motion was changed from outside and must be sent. */
    public boolean f_19812_;
    /** horizontalCollision: the last move hit a wall. */
    public boolean f_19862_;
    /** hurtMarked: motion changed by damage and must be sent. */
    public boolean f_19864_;

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }

    /** Builds an entity of the given type in the given level, at the origin. */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ---- identity ----

    /** getType. */
    public EntityType<?> m_6095_() { return type; }

    /** getId: the numeric id of this entity. */
    public int m_19879_() { return id; }

    /** getUUID. */
    public UUID m_20148_() { return uuid; }

    /** setUUID. */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** level(): the level this entity is in. */
    public Level m_9236_() { return level; }

    /** setLevel: the entity now belongs to another level (a player changing dimension). */
    public void m_284535_(Level level) { this.level = level; }

    /** getServer: the server of this entity's level, or null on a client. */
    @Nullable
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    /** getPersistentData (Forge): NBT that mods keep on the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- names ----

    /** getName: the custom name if set, else the type's name. */
    public Component m_7755_() {
        return customName != null ? customName : type.m_20676_();
    }

    /** getDisplayName: the name as shown in chat. */
    public Component m_5446_() { return m_7755_(); }

    /** getScoreboardName: entities other than players are on the scoreboard by UUID. */
    public String m_6302_() { return uuid.toString(); }

    /** hasCustomName. */
    public boolean m_8077_() { return customName != null; }

    /** getCustomName. */
    @Nullable
    public Component m_7770_() { return customName; }

    /** setCustomName. */
    public void m_6593_(@Nullable Component name) { this.customName = name; }

    /** setCustomNameVisible. */
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    // ---- tags ----

    /** getTags: the scoreboard tags of this entity. */
    public Set<String> m_19880_() { return tags; }

    // ---- team ----

    /** getTeam: the scoreboard team this entity belongs to, if any. */
    @Nullable
    public Team m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    // ---- position ----

    /** getX. */
    public double m_20185_() { return x; }

    /** getY. */
    public double m_20186_() { return y; }

    /** getZ. */
    public double m_20189_() { return z; }

    /** getY(scale): the height at a fraction of the bounding box. */
    public double m_20227_(double scale) { return y + m_20206_() * scale; }

    /** getEyeY. */
    public double m_20188_() { return y + m_20192_(); }

    /** getEyeHeight: 85% of the height, as the default pose has it. */
    public float m_20192_() { return m_20206_() * 0.85F; }

    /** getBlockX. */
    public int m_146903_() { return Mth.m_14107_(x); }

    /** getBlockY. */
    public int m_146904_() { return Mth.m_14107_(y); }

    /** getBlockZ. */
    public int m_146907_() { return Mth.m_14107_(z); }

    /** position. */
    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    /** blockPosition. */
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo: position and rotation at once. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** teleportTo: moves this entity (and so its passengers) to the point. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        for (Entity p : passengers) p.m_6034_(x, y, z);
    }

    /** getBbWidth. */
    public float m_20205_() { return type.m_20678_(); }

    /** getBbHeight. */
    public float m_20206_() { return type.m_20679_(); }

    /** getBoundingBox: the box of the type's size around the feet position. */
    public AABB m_20191_() {
        double hw = m_20205_() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + m_20206_(), z + hw);
    }

    // ---- rotation ----

    /** getYRot. */
    public float m_146908_() { return yRot; }

    /** setYRot. */
    public void m_146922_(float yRot) { this.yRot = yRot; }

    /** getXRot. */
    public float m_146909_() { return xRot; }

    /** setXRot. */
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** setYHeadRot. */
    public void m_5616_(float rot) { this.yHeadRot = rot; }

    /** setYBodyRot. */
    public void m_5618_(float rot) { this.yBodyRot = rot; }

    /** getDirection: the horizontal direction this entity faces. */
    public Direction m_6350_() {
        // Quarter turns from south, clockwise: south, west, north, east.
        return switch (Mth.m_14107_(yRot / 90.0 + 0.5) & 3) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** getLookAngle: the unit vector of the view direction. */
    public Vec3 m_20154_() {
        double yr = Math.toRadians(-yRot);
        double xr = Math.toRadians(-xRot);
        double cosX = Math.cos(xr);
        return new Vec3(Math.sin(yr) * cosX, Math.sin(xr), Math.cos(yr) * cosX);
    }

    // ---- motion ----

    /** getDeltaMovement. */
    public Vec3 m_20184_() { return deltaMovement; }

    /** setDeltaMovement. */
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    /** setDeltaMovement(x, y, z). */
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    /** setNoGravity. */
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** maxUpStep: how high this entity steps up without jumping. */
    public float m_274421_() { return maxUpStep; }

    /** setMaxUpStep. */
    public void m_274367_(float step) { this.maxUpStep = step; }

    /** isInWater: the block at the feet holds water. */
    public boolean m_20069_() {
        return level != null && level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** isInLava: the block at the feet holds lava. */
    public boolean m_20077_() {
        return level != null && level.m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13132_);
    }

    /** isInvisible. */
    public boolean m_20145_() { return invisible; }

    /** isShiftKeyDown. */
    public boolean m_6144_() { return shiftKeyDown; }

    // ---- distances ----

    /** distanceTo. */
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    /** distanceToSqr(Entity). */
    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    /** distanceToSqr(x, y, z). */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(Vec3). */
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }

    // ---- riding ----

    /** startRiding(vehicle, force). */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle == vehicle) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.x, vehicle.y, vehicle.z);
        return true;
    }

    /** stopRiding. */
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** ejectPassengers. */
    public void m_20153_() {
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    /** isPassenger. */
    public boolean m_20159_() { return vehicle != null; }

    /** isVehicle. */
    public boolean m_20160_() { return !passengers.isEmpty(); }

    /** getVehicle. */
    @Nullable
    public Entity m_20202_() { return vehicle; }

    /** getPassengers. */
    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    /** getFirstPassenger. */
    @Nullable
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }

    // ---- life ----

    /** isAddedToWorld (Forge): the level has taken this entity in. */
    public boolean isAddedToWorld() { return isAddedToWorld; }

    /** onAddedToWorld (Forge): called by the level when it adds this entity. */
    public void onAddedToWorld() { this.isAddedToWorld = true; }

    /** onRemovedFromWorld (Forge): called by the level when it lets this entity go. */
    public void onRemovedFromWorld() { this.isAddedToWorld = false; }

    /** getCapability (Forge): a plain entity carries no capabilities. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return LazyOptional.empty(); }

    /** isAlive. */
    public boolean m_6084_() { return !m_213877_(); }

    /** isRemoved. */
    public boolean m_213877_() { return removalReason != null; }

    /** getRemovalReason. */
    @Nullable
    public RemovalReason m_146911_() { return removalReason; }

    /** remove: takes this entity out of its level and posts EntityLeaveLevelEvent. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        m_20153_();
        m_8127_();
        if (level != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        }
        onRemovedFromWorld();
    }

    /** discard. */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    /** hurt: a plain entity takes no damage. */
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    // ---- messages & commands ----

    /** sendSystemMessage: a plain entity ignores messages. */
    public void m_213846_(Component message) {
    }

    /** getPermissionLevel: entities other than operators hold level 0. */
    protected int m_8088_() { return 0; }

    /** hasPermissions: this entity's permission level reaches the given one. */
    public boolean m_20310_(int level) { return m_8088_() >= level; }

    // ---- readable names: one recovered file (climb/RecruitClimbManager) calls these Mojang names ----

    /** getX under its Mojang name. */
    public double getX() { return m_20185_(); }

    /** getY under its Mojang name. */
    public double getY() { return m_20186_(); }

    /** getZ under its Mojang name. */
    public double getZ() { return m_20189_(); }

    /** isAlive under its Mojang name. */
    public boolean isAlive() { return m_6084_(); }

    /** position under its Mojang name. */
    public Vec3 position() { return m_20182_(); }

    /** blockPosition under its Mojang name. */
    public BlockPos blockPosition() { return m_20183_(); }

    /** getBbHeight under its Mojang name. */
    public float getBbHeight() { return (float) m_20206_(); }

    /** getUUID under its Mojang name. */
    public UUID getUUID() { return m_20148_(); }

    /** getYRot under its Mojang name. */
    public float getYRot() { return m_146908_(); }

    /** setYRot under its Mojang name. */
    public void setYRot(float yRot) { m_146922_(yRot); }

    /** isInLava under its Mojang name. */
    public boolean isInLava() { return m_20077_(); }

    /** isInWater under its Mojang name. */
    public boolean isInWater() { return m_20069_(); }

    /** isPassenger under its Mojang name. */
    public boolean isPassenger() { return m_20159_(); }

    /** isVehicle under its Mojang name. */
    public boolean isVehicle() { return m_20160_(); }

    /** level under its Mojang name. */
    public Level level() { return m_9236_(); }

    /** onGround: standing on a block that is not air right below the feet. */
    public boolean onGround() {
        return level != null && !level.m_8055_(BlockPos.m_274561_(x, y - 0.01, z)).m_60795_();
    }

    /** setDeltaMovement under its Mojang name. */
    public void setDeltaMovement(double dx, double dy, double dz) { m_20334_(dx, dy, dz); }

    /** setPos under its Mojang name. */
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }

    /** The fall distance, the previous yaw, the age and the impulse flag under their Mojang names
     *  (climb/RecruitClimbManager reads and writes these; the level's tick advances tickCount
     *  together with f_19797_). */
    public float fallDistance;
    public float yRotO;
    public int tickCount;
    public boolean hasImpulse;
}
