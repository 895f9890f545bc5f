package com.example.villagerecruits;

import com.example.villagerecruits.blocks.BasicVillagerSpawnerBlockEntity;
import com.example.villagerecruits.blocks.TowerSpawnerBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entity types of the mod's two spawner blocks. Registered on the mod bus by the
 * mod's start, after {@link ModBlocks}.
 */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    /** Deferred register of the block entity types; {@code BLOCK_ENTITIES.register(modBus)} at load. */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, VillageRecruits.MOD_ID);

    /** The tower spawner's block entity. */
    public static final RegistryObject<BlockEntityType<TowerSpawnerBlockEntity>> TOWER_SPAWNER =
            BLOCK_ENTITIES.register("tower_spawner", () -> BlockEntityType.Builder
                    .m_155273_(TowerSpawnerBlockEntity::new, ModBlocks.TOWER_SPAWNER.get())
                    .m_58966_(null));

    /** The basic villager spawner's block entity. */
    public static final RegistryObject<BlockEntityType<BasicVillagerSpawnerBlockEntity>> BASIC_VILLAGER_SPAWNER_BE =
            BLOCK_ENTITIES.register("basic_villager_spawner", () -> BlockEntityType.Builder
                    .m_155273_(BasicVillagerSpawnerBlockEntity::new, ModBlocks.BASIC_VILLAGER_SPAWNER.get())
                    .m_58966_(null));
}
