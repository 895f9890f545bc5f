// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (SRG names kept): an item that places a block, and the block-entity data kept in its tag.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {

    /** The block, or null for vanilla items that find theirs by sharing its id. */
    @Nullable private final Block block;

    /** Builds the item of a block. */
    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** A vanilla block item: its block is the one registered under the same id. */
    BlockItem(Properties properties) {
        super(properties);
        this.block = null;
    }

    /** getBlockEntityData: the BlockEntityTag of the stack. */
    @Nullable
    public static CompoundTag m_186336_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("BlockEntityTag", 10) ? tag.m_128469_("BlockEntityTag") : null;
    }

    /** setBlockEntityData: writes the BlockEntityTag with the block entity's id. */
    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag data) {
        CompoundTag copy = data.m_6426_();
        // Always stored, x, y, z stripped; the game drops empty data and keeps coordinates.
        copy.m_128473_("x");
        copy.m_128473_("y");
        copy.m_128473_("z");
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        if (id != null) copy.m_128359_("id", id.toString());
        stack.m_41784_().m_128365_("BlockEntityTag", copy);
    }
}
