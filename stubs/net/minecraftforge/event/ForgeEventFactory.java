// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory: fires the FinalizeSpawn event around a mob's finalizeSpawn.
package net.minecraftforge.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/** Helpers that fire Forge's events from game code. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /**
     * Posts {@link MobSpawnEvent.FinalizeSpawn}; unless cancelled, runs the mob's finalizeSpawn
     * with the event's values.
     *
     * @return the spawn group data finalizeSpawn returns, or null when cancelled
     */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 MobSpawnType spawnType, SpawnGroupData spawnData,
                                                 CompoundTag spawnTag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(),
                mob.m_20189_(), difficulty, spawnType, spawnData, spawnTag);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return null;
        }
        return mob.m_6518_(event.getLevel(), event.getDifficulty(), event.getSpawnType(), event.getSpawnData(),
                event.getSpawnTag());
    }
}
