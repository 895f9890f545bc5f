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
 * The tower spawner block: holds a {@link TowerSpawnerBlockEntity} that, ticked on the
 * server, places a tower and founds a village where the block stands.
 */
public class TowerSpawnerBlock extends BaseEntityBlock {

    /** A tower spawner with the given block properties. */
    public TowerSpawnerBlock(Properties properties) {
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
        return new TowerSpawnerBlockEntity(pos, state);
    }

    /** Server side only: each tick tries to activate the spawner. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.m_5776_() || type != ModBlockEntities.TOWER_SPAWNER.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<TowerSpawnerBlockEntity>) TowerSpawnerBlockEntity::onTick;
    }
}
