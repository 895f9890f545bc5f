package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The basic villager spawner block, part of a tower template: its
 * {@link BasicVillagerSpawnerBlockEntity} spawns the village's first villagers once and
 * removes the block.
 */
public class BasicVillagerSpawnerBlock extends BaseEntityBlock {

    /** A villager spawner with the given block properties. */
    public BasicVillagerSpawnerBlock(Properties properties) {
        super(properties);
    }

    /** Drawn as a normal block model (entity blocks default to invisible). */
    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** A fresh spawner block entity. */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BasicVillagerSpawnerBlockEntity(pos, state);
    }

    /** Server side only: the block entity's {@code tickServer} runs each tick. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.m_5776_() || type != ModBlockEntities.BASIC_VILLAGER_SPAWNER_BE.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<BasicVillagerSpawnerBlockEntity>)
                (lvl, pos, st, be) -> be.tickServer();
    }
}
