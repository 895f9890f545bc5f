// Stand-in for Forge's net.minecraftforge.event.entity.living.MobSpawnEvent: a mob's spawn position check and its spawn finalisation.
package net.minecraftforge.event.entity.living;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;

/** The base of the mob spawn events. */
public class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    /**
     * @param mob   the mob spawning
     * @param level where
     * @param x     spawn x
     * @param y     spawn y
     * @param z     spawn z
     */
    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The mob spawning. */
    @Override
    public Mob getEntity() {
        return mob;
    }

    /** The level it spawns in. */
    public ServerLevelAccessor getLevel() {
        return level;
    }

    /** Spawn x. */
    public double getX() {
        return x;
    }

    /** Spawn y. */
    public double getY() {
        return y;
    }

    /** Spawn z. */
    public double getZ() {
        return z;
    }

    /** Fired to check a spawn position: DENY refuses, ALLOW forces, DEFAULT runs the usual checks. */
    @HasResult
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;

        /**
         * @param mob       the mob
         * @param level     where
         * @param spawnType why it spawns
         */
        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
            this.spawnType = spawnType;
        }

        /** Why the mob spawns. */
        public MobSpawnType getSpawnType() {
            return spawnType;
        }
    }

    /** Fired before a mob's finalizeSpawn; cancelling skips it, setSpawnCancelled keeps the mob out of the level. */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private DifficultyInstance difficulty;
        private MobSpawnType spawnType;
        private SpawnGroupData spawnData;
        private CompoundTag spawnTag;
        private boolean spawnCancelled;

        /**
         * @param mob        the mob
         * @param level      where
         * @param x          spawn x
         * @param y          spawn y
         * @param z          spawn z
         * @param difficulty the local difficulty
         * @param spawnType  why it spawns
         * @param spawnData  group data, or null
         * @param spawnTag   spawn NBT, or null
         */
        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z,
                             DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData,
                             CompoundTag spawnTag) {
            super(mob, level, x, y, z);
            this.difficulty = difficulty;
            this.spawnType = spawnType;
            this.spawnData = spawnData;
            this.spawnTag = spawnTag;
        }

        /** The local difficulty. */
        public DifficultyInstance getDifficulty() {
            return difficulty;
        }

        /** Why the mob spawns. */
        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        /** Group data, or null. */
        public SpawnGroupData getSpawnData() {
            return spawnData;
        }

        /** Spawn NBT, or null. */
        public CompoundTag getSpawnTag() {
            return spawnTag;
        }

        /** Keeps the mob from being added to the level (and cancels finalizeSpawn when true). */
        public void setSpawnCancelled(boolean cancel) {
            this.spawnCancelled = cancel;
            if (cancel) {
                setCanceled(true);
            }
        }
    }
}
