// Stand-in for Recruits' com.talhanation.recruits.init.ModBlocks: the recruit block (the recruit's job site), registered as recruits:recruit_block.
package com.talhanation.recruits.init;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraftforge.registries.ForgeRegistries;

/** Recruits' blocks: those the files and the village tower template name. */
public final class ModBlocks {
    private ModBlocks() {}

    /** recruits:recruit_block, the table villagers become recruits at (the tower template holds one). */
    public static final Supplier<Block> RECRUIT_BLOCK = register("recruit_block",
            new Block(Properties.m_284310_().m_60978_(2.5F)));

    private static Supplier<Block> register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("recruits", name), block);
        return () -> block;
    }
}
