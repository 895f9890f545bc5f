/*
 * On its first server tick the spawner spawns sixteen villagers above its block, each facing a
 * random direction, and then removes its own block; a static switch can hold it idle.
 */
package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

public class BasicVillagerSpawnerBlockEntity extends BlockEntity {

    /** Master kill-switch: when true the spawner does nothing. */
    public static boolean DISABLE_SPAWNER = false;

    private boolean activated = false;

    public BasicVillagerSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BASIC_VILLAGER_SPAWNER_BE.get(), pos, state);
    }

    public void tickServer() {

        // This is checked before the flag, so a disabled spawner stays unused and will fire once
        // the switch is cleared.
        if (DISABLE_SPAWNER) return;

        if (activated) return;
        // Set before spawning, so later ticks return at once; on a non-server level it is still
        // set, but nothing spawns.
        activated = true;

        if (f_58857_ instanceof ServerLevel server) {

            // Spawn sixteen villagers on top of the spawner
            for (int i = 0; i < 16; i++) {
                var v = new Villager(EntityType.f_20492_, server);
                // Adding 0.5 to x and z centres each villager on the block column, and adding 1 to
                // y puts it on top; yaw is a random fraction times 360 degrees.
                v.m_7678_(f_58858_.m_123341_() + 0.5,
                        f_58858_.m_123342_() + 1,
                        f_58858_.m_123343_() + 0.5,
                        server.f_46441_.m_188501_() * 360, 0);
                ForgeEventFactory.onFinalizeSpawn(v, server, server.m_6436_(f_58858_), MobSpawnType.SPAWNER, null, null);
                server.m_7967_(v);
            }


            // Remove the spawner block
            f_58857_.m_7471_(f_58858_, false);
        }
    }
}
