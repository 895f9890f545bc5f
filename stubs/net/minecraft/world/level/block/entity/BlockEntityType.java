// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (SRG names kept): a block entity kind with its factory and valid blocks; the id comes from ForgeRegistries.BLOCK_ENTITY_TYPES.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** A block entity kind. */
public class BlockEntityType<T extends BlockEntity> {
    /** CHEST */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = m_58956_("chest",
            Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_));
    /** BARREL */
    public static final BlockEntityType<BarrelBlockEntity> f_58942_ = m_58956_("barrel",
            Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_));
    /** BANNER */
    public static final BlockEntityType<BannerBlockEntity> f_58935_ = m_58956_("banner",
            Builder.m_155273_(BannerBlockEntity::new, Blocks.bannerBlocks()));
    /** SIGN */
    public static final BlockEntityType<SignBlockEntity> f_58924_ = m_58956_("sign",
            Builder.m_155273_(SignBlockEntity::new));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    /** A kind of the factory and blocks. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    private static <T extends BlockEntity> BlockEntityType<T> m_58956_(String name, Builder<T> builder) {
        BlockEntityType<T> type = builder.m_58966_(null);
        ForgeRegistries.BLOCK_ENTITY_TYPES.register(new ResourceLocation(name), type);
        return type;
    }

    /** getKey: the registry id of a kind. */
    public static ResourceLocation m_58954_(BlockEntityType<?> type) {
        return ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
    }

    /** The factory of a block entity kind. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** create */
        T m_155267_(BlockPos pos, BlockState state);
    }

    /** Builds a block entity kind. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of: the factory and the blocks that hold it. */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(factory, Set.of(blocks));
        }

        /** build (the data fixer type is unused here; mods pass null). */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks, dataType);
        }
    }
}
