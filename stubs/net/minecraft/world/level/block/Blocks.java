// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (SRG names kept): the blocks the files name, registered as minecraft:<name>, with the block tags bound.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla blocks. */
public final class Blocks {
    // Standing and wall banners of every colour, which the files find by iterating the registry.
    private static final List<Block> BANNERS = new ArrayList<>();

    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_60910_().m_280170_()));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.f_56740_)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(0.5F).m_60918_(SoundType.f_56739_)));
    /** FARMLAND */
    public static final Block f_50093_ = register("farmland", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.f_56739_)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_().m_60978_(0.5F).m_60918_(SoundType.f_56739_)));
    /** PODZOL */
    public static final Block f_50599_ = register("podzol", new Block(Properties.m_284310_().m_60978_(0.5F).m_60918_(SoundType.f_56739_)));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(2.0F, 6.0F)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60913_(2.0F, 3.0F).m_60918_(SoundType.f_56736_)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, Properties.m_284310_().m_60910_().m_280170_().m_60978_(100.0F)));
    /** SAND */
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60978_(0.5F).m_60918_(SoundType.f_56746_)));
    /** RED_SAND */
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60978_(0.5F).m_60918_(SoundType.f_56746_)));
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.f_56739_)));
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60978_(0.8F)));
    /** GOLD_BLOCK */
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_)));
    /** IRON_BLOCK */
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_)));
    /** TORCH */
    public static final Block f_50081_ = register("torch", new TorchBlock(Properties.m_284310_().m_60910_().m_60918_(SoundType.f_56736_)));
    /** WALL_TORCH */
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(Properties.m_284310_().m_60910_().m_60918_(SoundType.f_56736_)));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60978_(2.5F).m_60918_(SoundType.f_56736_)));
    /** BARREL */
    public static final Block f_50618_ = register("barrel", new BarrelBlock(Properties.m_284310_().m_60978_(2.5F).m_60918_(SoundType.f_56736_)));
    /** LADDER */
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60978_(0.4F).m_60918_(SoundType.f_56736_)));
    /** Readable LADDER, as some callers name it. */
    public static final Block LADDER = f_50155_;
    /** MYCELIUM */
    public static final Block f_50195_ = register("mycelium", new Block(Properties.m_284310_().m_60978_(0.6F).m_60918_(SoundType.f_56740_)));
    /** GLASS_PANE */
    public static final Block f_50185_ = register("glass_pane", new IronBarsBlock(Properties.m_284310_().m_60978_(0.3F).m_60918_(SoundType.f_56744_)));
    /** EMERALD_BLOCK */
    public static final Block f_50268_ = register("emerald_block", new Block(Properties.m_284310_().m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_)));
    /** RED_SANDSTONE */
    public static final Block f_50394_ = register("red_sandstone", new Block(Properties.m_284310_().m_60978_(0.8F)));
    /** RED_BED */
    public static final Block f_50028_ = register("red_bed", new BedBlock(DyeColor.RED, Properties.m_284310_().m_60978_(0.2F).m_60918_(SoundType.f_56736_)));
    /** KELP */
    public static final Block f_50575_ = register("kelp", new Block(Properties.m_284310_().m_60910_().m_60918_(SoundType.f_56740_)));
    /** KELP_PLANT */
    public static final Block f_50576_ = register("kelp_plant", new Block(Properties.m_284310_().m_60910_().m_60918_(SoundType.f_56740_)));
    /** BUBBLE_COLUMN */
    public static final Block f_50628_ = register("bubble_column", new Block(Properties.m_284310_().m_60910_()));
    /** DIRT_PATH */
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_().m_60978_(0.65F).m_60918_(SoundType.f_56740_)));

    static {
        for (DyeColor color : DyeColor.values()) {
            BANNERS.add(register(color.m_41065_() + "_banner", new BannerBlock(color, Properties.m_284310_().m_60910_().m_60978_(1.0F).m_60918_(SoundType.f_56736_))));
            BANNERS.add(register(color.m_41065_() + "_wall_banner", new WallBannerBlock(color, Properties.m_284310_().m_60910_().m_60978_(1.0F).m_60918_(SoundType.f_56736_))));
        }
        // The block tags the files test, with the blocks defined here.
        ForgeRegistries.BLOCKS.tags().bind(BlockTags.f_13090_, f_50705_);
        // Vanilla data-pack tags the mod's own tag files name ("#minecraft:dirt"...), with the blocks here.
        for (Block b : new Block[] {f_50493_, f_50440_, f_50546_, f_50599_, f_50195_}) {
            // Tags are bound once, when this class loads, whereas the game fills block tags from
            // data packs as they load. Here the dirt tag holds only these five blocks, fewer than
            // the game's own dirt tag.
            ForgeRegistries.BLOCKS.tags().bind(BlockTags.create(new ResourceLocation("dirt")), b);
        }
        ForgeRegistries.BLOCKS.tags().bind(BlockTags.create(new ResourceLocation("sand")), f_49992_);
        ForgeRegistries.BLOCKS.tags().bind(BlockTags.create(new ResourceLocation("sand")), f_49993_);
        // The beds tag holds only the red bed in this stub, while the game's tag holds the bed of
        // every colour.
        ForgeRegistries.BLOCKS.tags().bind(BlockTags.create(new ResourceLocation("beds")), f_50028_);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation(name), block);
        return block;
    }

    /** Every banner block (standing and wall), for the banner block entity kind. */
    public static Block[] bannerBlocks() {
        return BANNERS.toArray(new Block[0]);
    }
}
