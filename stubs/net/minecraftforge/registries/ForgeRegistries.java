// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the game registries the project looks entries up in.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registries. */
public final class ForgeRegistries {
    /** Blocks; unknown ids give air. */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block",
            new ResourceLocation("minecraft", "air"), "net.minecraft.world.level.block.Blocks");
    /** Items; unknown ids give air. */
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item",
            new ResourceLocation("minecraft", "air"), "net.minecraft.world.item.Items");
    /** Entity types; unknown ids give the pig. */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>("entity_type",
            new ResourceLocation("minecraft", "pig"), "net.minecraft.world.entity.EntityType");
    /** Block entity types. */
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>("block_entity_type",
            null, "net.minecraft.world.level.block.entity.BlockEntityType");
    /** Entity attributes. */
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>("attribute",
            null, "net.minecraft.world.entity.ai.attributes.Attributes");

    private ForgeRegistries() {
    }
}
