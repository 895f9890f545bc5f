// Stand-in for Forge's net.minecraftforge.common.Tags: the forge: tag keys the project checks.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Forge's common tags. */
public final class Tags {
    private Tags() {
    }

    /** Block tags. */
    public static final class Blocks {
        /** {@code forge:ores}. */
        public static final TagKey<Block> ORES = tag("ores");

        private Blocks() {
        }

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(ForgeRegistries.BLOCKS.getRegistryKey(), new ResourceLocation("forge", name));
        }
    }

    /** Item tags. */
    public static final class Items {
        /** {@code forge:ingots}. */
        public static final TagKey<Item> INGOTS = tag("ingots");
        /** {@code forge:gems}. */
        public static final TagKey<Item> GEMS = tag("gems");
        /** {@code forge:ores}. */
        public static final TagKey<Item> ORES = tag("ores");
        /** {@code forge:raw_materials}. */
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");

        private Items() {
        }

        private static TagKey<Item> tag(String name) {
            return TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), new ResourceLocation("forge", name));
        }
    }
}
