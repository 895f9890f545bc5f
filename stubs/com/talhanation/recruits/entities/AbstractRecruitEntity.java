// Stand-in for Recruits' com.talhanation.recruits.entities.AbstractRecruitEntity: keeps owner, group, follow/hold/move orders, hunger and the flags the project reads and writes.
package com.talhanation.recruits.entities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A recruit: an owned, commandable soldier. Follow states as Recruits numbers them:
 * 0 wander, 1 follow the owner, 2 hold here, 3 back to the hold position, 4 hold at the owner, 5 protect.
 */
public abstract class AbstractRecruitEntity extends AbstractInventoryEntity {
    /** Hunger below which a recruit goes looking for food, as in Recruits. */
    private static final float HUNGRY = 50.0F;

    /** The owner's yaw when the last hold order was given. */
    public float ownerRot;
    /** Whether the recruit stands in a formation. */
    public boolean isInFormation;
    /** Whether the recruit keeps its formation place while holding. */
    public boolean holdFormation;
    /** Speed factor of its moves. */
    public float moveSpeed = 1.0F;

    private UUID ownerUUID;
    private boolean isOwned;
    private UUID group;
    private int followState;
    private Vec3 holdPos;
    private BlockPos movePos;
    private boolean shouldHoldPos;
    private boolean shouldMovePos;
    private boolean shouldProtect;
    /** The entity this recruit protects (follow state 5), if any. */
    private UUID protectUUID;
    private boolean shouldRest;
    private boolean shouldMount;
    private boolean listen = true;
    private float hunger = 100.0F;

    /** Creates the recruit of the given type in the given level. */
    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
    }

    /** Readies a freshly spawned recruit: it starts at full health. */
    public void initSpawn() {
        m_21153_(m_21233_());
    }

    /** The owner's UUID; null when unowned. */
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /** Sets the owner's UUID (empty: no owner). */
    public void setOwnerUUID(Optional<UUID> ownerUUID) {
        this.ownerUUID = ownerUUID.orElse(null);
    }

    /** The owner when it is a player in this (server) level, else null. */
    public Player getOwner() {
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(ownerUUID) instanceof Player owner) {
            return owner;
        }
        return null;
    }

    /** Whether the recruit is owned. */
    public boolean getIsOwned() {
        return isOwned;
    }

    /** Sets whether the recruit is owned. */
    public void setIsOwned(boolean owned) {
        this.isOwned = owned;
    }

    /** The group id; null when in no group. */
    public UUID getGroup() {
        return group;
    }

    /** The group id, if any. */
    public Optional<UUID> getGroupUUID() {
        return Optional.ofNullable(group);
    }

    /** Puts the recruit in a group (null: none), as the command screen's group assignment does. */
    public void setGroupUUID(UUID group) {
        this.group = group;
    }

    /** True when the player's commands reach this recruit: it is owned by them and listening. */
    public boolean isEffectedByCommand(UUID player) {
        return isOwned && listen && player != null && player.equals(ownerUUID);
    }

    /** Sets whether the recruit listens to commands. */
    public void setListen(boolean listen) {
        this.listen = listen;
    }

    /** The follow state. */
    public int getFollowState() {
        return followState;
    }

    /**
     * Sets the follow state: states 2-4 hold a position (2 here, 4 at the owner, 3 the kept one),
     * 5 protects; others release the hold.
     */
    public void setFollowState(int state) {
        this.followState = state;
        this.shouldHoldPos = state == 2 || state == 3 || state == 4;
        this.shouldProtect = state == 5;
        if (state == 2) {
            setHoldPos(m_20182_());
        } else if (state == 4) {
            Player owner = getOwner();
            if (owner != null) setHoldPos(owner.m_20182_());
        }
    }

    /** The position to hold; null when none. */
    public Vec3 getHoldPos() {
        return holdPos;
    }

    /** Sets the position to hold. */
    public void setHoldPos(Vec3 pos) {
        this.holdPos = pos;
    }

    /** Forgets the position to hold. */
    public void clearHoldPos() {
        this.holdPos = null;
    }

    /** Whether the recruit holds its position. */
    public boolean getShouldHoldPos() {
        return shouldHoldPos;
    }

    /** Sets whether the recruit holds its position. */
    public void setShouldHoldPos(boolean bool) {
        this.shouldHoldPos = bool;
    }

    /** The position it is sent to; null when none. */
    public BlockPos getMovePos() {
        return movePos;
    }

    /** Sends the recruit to a position (see {@link #setShouldMovePos}). */
    public void setMovePos(BlockPos pos) {
        this.movePos = pos;
    }

    /** Forgets the position it was sent to, and stops going there. */
    public void clearMovePos() {
        this.movePos = null;
        this.shouldMovePos = false;
    }

    /** Whether it goes to its move position. */
    public boolean getShouldMovePos() {
        return shouldMovePos;
    }

    /** Sets whether it goes to its move position. */
    public void setShouldMovePos(boolean bool) {
        this.shouldMovePos = bool;
    }

    /** Whether it protects someone. */
    /** The entity this recruit protects, if any. */
    public Optional<UUID> getProtectUUID() {
        return Optional.ofNullable(protectUUID);
    }

    /** Sets the entity this recruit protects. */
    public void setProtectUUID(Optional<UUID> id) {
        this.protectUUID = id.orElse(null);
    }

    public boolean getShouldProtect() {
        return shouldProtect;
    }

    /** Sets whether it protects someone. */
    public void setShouldProtect(boolean bool) {
        this.shouldProtect = bool;
    }

    /** Whether it rests. */
    public boolean getShouldRest() {
        return shouldRest;
    }

    /** Sets whether it rests. */
    public void setShouldRest(boolean bool) {
        this.shouldRest = bool;
    }

    /** Whether it should mount a nearby mount. */
    public boolean getShouldMount() {
        return shouldMount;
    }

    /** True when hungry enough to look for food. */
    public boolean needsToGetFood() {
        return hunger < HUNGRY;
    }

    /** True when some inventory item is edible. */
    public boolean hasFoodInInv() {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_() && stack.m_41614_()) return true;
        }
        return false;
    }

    /** Whether the recruit is ordered to follow its owner (follow state 1). */
    public boolean getShouldFollow() {
        return followState == 1;
    }

    /** Whether the recruit is following its owner right now: ordered to, and the owner is about. */
    public boolean isFollowing() {
        return getShouldFollow() && getOwner() != null;
    }
}
