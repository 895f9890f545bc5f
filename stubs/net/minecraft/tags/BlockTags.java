// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags (SRG names kept): the block tags callers name; Blocks binds their members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tag keys. */
public final class BlockTags {
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = m_203846_("leaves");
    /** PLANKS */
    public static final TagKey<Block> f_13090_ = m_203846_("planks");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = m_203846_("logs");

    private BlockTags() {
    }

    private static TagKey<Block> m_203846_(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(name));
    }

    /** create (Forge): a block tag of any id. */
    public static TagKey<Block> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256747_, id);
    }
}
