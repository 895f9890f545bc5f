package com.example.villagerecruits;

import com.example.villagerecruits.blocks.BasicVillagerSpawnerBlock;
import com.example.villagerecruits.blocks.TowerSpawnerBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's blocks: the tower spawner that founds a village where it stands and the
 * basic villager spawner that populates it. Registered on the mod bus by the mod's start.
 */
public final class ModBlocks {

    private ModBlocks() {}

    /** Deferred register of every block of the mod; {@code BLOCKS.register(modBus)} at load. */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, VillageRecruits.MOD_ID);

    /** {@code village_recruits:tower_spawner}. */
    public static final RegistryObject<Block> TOWER_SPAWNER = BLOCKS.register("tower_spawner",
            () -> new TowerSpawnerBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F)));

    /** {@code village_recruits:basic_villager_spawner}. */
    public static final RegistryObject<Block> BASIC_VILLAGER_SPAWNER = BLOCKS.register("basic_villager_spawner",
            () -> new BasicVillagerSpawnerBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F)));
}
