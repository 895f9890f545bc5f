// Stand-in for Workers' com.talhanation.workers.init.ModEntityTypes: the worker entity types the mod meets, registered as workers:<name>.
package com.talhanation.workers.init;

import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.MerchantEntity;
import com.talhanation.workers.entities.MinerEntity;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

/** Workers' entity types. */
public final class ModEntityTypes {
    private ModEntityTypes() {}

    /** workers:merchant. */
    public static final Supplier<EntityType<MerchantEntity>> MERCHANT = register("merchant", MerchantEntity::new);
    /** workers:builder. */
    public static final Supplier<EntityType<BuilderEntity>> BUILDER = register("builder", BuilderEntity::new);
    /** workers:miner. */
    public static final Supplier<EntityType<MinerEntity>> MINER = register("miner", MinerEntity::new);

    /** Builds a humanoid-sized creature type and registers it under workers:name. */
    private static <T extends Entity> Supplier<EntityType<T>> register(String name,
                                                                      EntityType.EntityFactory<T> factory) {
        EntityType<T> type = EntityType.Builder.m_20704_(factory, MobCategory.CREATURE)
                .m_20699_(0.6F, 1.95F).m_20712_(name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("workers", name), type);
        return () -> type;
    }
}
