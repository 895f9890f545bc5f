// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (SRG names kept): the vanilla items the callers name, each registered as minecraft:<name> in ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Unlike the game, these items carry only stack size, durability, food values and attack or armour
 * numbers: block items here hold no block, netherite items are not fire resistant, no rarity is
 * set, the golden apple gives no effects and the water bucket leaves no empty bucket when used in
 * crafting.
 */
public class Items {

    /** AIR. */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** SAND. */
    public static final Item f_41830_ = register("sand", new BlockItem(new Item.Properties()));
    /** WHITE_WOOL. */
    public static final Item f_41870_ = register("white_wool", new BlockItem(new Item.Properties()));
    /** COBBLESTONE. */
    public static final Item f_42594_ = register("cobblestone", new BlockItem(new Item.Properties()));
    /** OAK_PLANKS. */
    public static final Item f_42647_ = register("oak_planks", new BlockItem(new Item.Properties()));
    /** LADDER. */
    public static final Item f_41963_ = register("ladder", new BlockItem(new Item.Properties()));
    /** TORCH. */
    public static final Item f_42000_ = register("torch", new BlockItem(new Item.Properties()));
    /** CHEST. */
    public static final Item f_42009_ = register("chest", new BlockItem(new Item.Properties()));
    /** IRON_BLOCK. */
    public static final Item f_41913_ = register("iron_block", new BlockItem(new Item.Properties()));
    /** GOLD_BLOCK. */
    public static final Item f_41912_ = register("gold_block", new BlockItem(new Item.Properties()));
    /** DIAMOND_BLOCK. */
    public static final Item f_41959_ = register("diamond_block", new BlockItem(new Item.Properties()));
    /** LAPIS_BLOCK. */
    public static final Item f_41854_ = register("lapis_block", new BlockItem(new Item.Properties()));
    /** REDSTONE_BLOCK. */
    public static final Item f_42153_ = register("redstone_block", new BlockItem(new Item.Properties()));
    /** COAL_BLOCK. */
    public static final Item f_42200_ = register("coal_block", new BlockItem(new Item.Properties()));
    /** EMERALD_BLOCK. */
    public static final Item f_42110_ = register("emerald_block", new BlockItem(new Item.Properties()));
    /** HAY_BLOCK. */
    public static final Item f_42129_ = register("hay_block", new BlockItem(new Item.Properties()));
    /** RAW_IRON_BLOCK. */
    public static final Item f_150995_ = register("raw_iron_block", new BlockItem(new Item.Properties()));
    /** RAW_COPPER_BLOCK. */
    public static final Item f_150996_ = register("raw_copper_block", new BlockItem(new Item.Properties()));
    /** RAW_GOLD_BLOCK. */
    public static final Item f_150997_ = register("raw_gold_block", new BlockItem(new Item.Properties()));
    /** COPPER_BLOCK. */
    public static final Item f_151000_ = register("copper_block", new BlockItem(new Item.Properties()));
    /** RAW_IRON. */
    public static final Item f_151050_ = register("raw_iron", new Item(new Item.Properties()));
    /** RAW_COPPER. */
    public static final Item f_151051_ = register("raw_copper", new Item(new Item.Properties()));
    /** COPPER_INGOT. */
    public static final Item f_151052_ = register("copper_ingot", new Item(new Item.Properties()));
    /** RAW_GOLD. */
    public static final Item f_151053_ = register("raw_gold", new Item(new Item.Properties()));
    /** COAL. */
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    /** DIAMOND. */
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /** IRON_INGOT. */
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    /** GOLD_INGOT. */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /** REDSTONE. */
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    /** LAPIS_LAZULI. */
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    /** EMERALD. */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** LEATHER. */
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    /** GUNPOWDER. */
    public static final Item f_42403_ = register("gunpowder", new Item(new Item.Properties()));
    /** WHEAT. */
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    /** BREAD. */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(new FoodProperties(5, 0.6F))));
    /** GOLDEN_APPLE. */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().m_41489_(new FoodProperties(4, 1.2F))));
    /** DRIED_KELP. */
    public static final Item f_42576_ = register("dried_kelp", new Item(new Item.Properties().m_41489_(new FoodProperties(1, 0.3F))));
    /** BEEF. */
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().m_41489_(new FoodProperties(3, 0.3F))));
    /** COOKED_BEEF. */
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties().m_41489_(new FoodProperties(8, 0.8F))));
    /** CHICKEN. */
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties().m_41489_(new FoodProperties(2, 0.3F))));
    /** COOKED_CHICKEN. */
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties().m_41489_(new FoodProperties(6, 0.6F))));
    /** PORKCHOP. */
    public static final Item f_42485_ = register("porkchop", new Item(new Item.Properties().m_41489_(new FoodProperties(3, 0.3F))));
    /** COOKED_PORKCHOP. */
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties().m_41489_(new FoodProperties(8, 0.8F))));
    /** MUTTON. */
    public static final Item f_42658_ = register("mutton", new Item(new Item.Properties().m_41489_(new FoodProperties(2, 0.3F))));
    /** COOKED_MUTTON. */
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties().m_41489_(new FoodProperties(6, 0.8F))));
    /** RABBIT. */
    public static final Item f_42697_ = register("rabbit", new Item(new Item.Properties().m_41489_(new FoodProperties(3, 0.3F))));
    /** COOKED_RABBIT. */
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties().m_41489_(new FoodProperties(5, 0.6F))));
    /** WATER_BUCKET. */
    public static final Item f_42447_ = register("water_bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76193_, new Item.Properties().m_41487_(1)));
    /** SPLASH_POTION. */
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    /** SPECTRAL_ARROW. */
    public static final Item f_42737_ = register("spectral_arrow", new Item(new Item.Properties()));
    /** ENCHANTED_BOOK. */
    public static final Item f_42690_ = register("enchanted_book", new EnchantedBookItem(new Item.Properties().m_41487_(1)));
    /** SHIELD. */
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().m_41503_(336)));
    /** BOW. */
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    /** CROSSBOW. */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    /** WOODEN_SWORD. */
    public static final Item f_42420_ = register("wooden_sword", new SwordItem(Tiers.WOOD, 3, -2.4F, new Item.Properties()));
    /** WOODEN_AXE. */
    public static final Item f_42423_ = register("wooden_axe", new AxeItem(Tiers.WOOD, 6.0F, -3.2F, new Item.Properties()));
    /** STONE_SWORD. */
    public static final Item f_42425_ = register("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4F, new Item.Properties()));
    /** STONE_AXE. */
    public static final Item f_42428_ = register("stone_axe", new AxeItem(Tiers.STONE, 7.0F, -3.2F, new Item.Properties()));
    /** GOLDEN_SWORD. */
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties()));
    /** GOLDEN_AXE. */
    public static final Item f_42433_ = register("golden_axe", new AxeItem(Tiers.GOLD, 6.0F, -3.0F, new Item.Properties()));
    /** IRON_SWORD. */
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /** IRON_AXE. */
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
    /** DIAMOND_SWORD. */
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
    /** DIAMOND_AXE. */
    public static final Item f_42391_ = register("diamond_axe", new AxeItem(Tiers.DIAMOND, 5.0F, -3.0F, new Item.Properties()));
    /** NETHERITE_SWORD. */
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    /** NETHERITE_AXE. */
    public static final Item f_42396_ = register("netherite_axe", new AxeItem(Tiers.NETHERITE, 5.0F, -3.0F, new Item.Properties()));
    /** NETHERITE_PICKAXE. */
    public static final Item f_42395_ = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, 1.0F, -2.8F, new Item.Properties()));
    /** LEATHER_HELMET. */
    public static final Item f_42407_ = register("leather_helmet", new ArmorItem(EquipmentSlot.HEAD, 1, 0.0F, 55, new Item.Properties()));
    /** LEATHER_CHESTPLATE. */
    public static final Item f_42408_ = register("leather_chestplate", new ArmorItem(EquipmentSlot.CHEST, 3, 0.0F, 80, new Item.Properties()));
    /** LEATHER_LEGGINGS. */
    public static final Item f_42462_ = register("leather_leggings", new ArmorItem(EquipmentSlot.LEGS, 2, 0.0F, 75, new Item.Properties()));
    /** LEATHER_BOOTS. */
    public static final Item f_42463_ = register("leather_boots", new ArmorItem(EquipmentSlot.FEET, 1, 0.0F, 65, new Item.Properties()));
    /** CHAINMAIL_HELMET. */
    public static final Item f_42464_ = register("chainmail_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, 0.0F, 165, new Item.Properties()));
    /** CHAINMAIL_CHESTPLATE. */
    public static final Item f_42465_ = register("chainmail_chestplate", new ArmorItem(EquipmentSlot.CHEST, 5, 0.0F, 240, new Item.Properties()));
    /** CHAINMAIL_LEGGINGS. */
    public static final Item f_42466_ = register("chainmail_leggings", new ArmorItem(EquipmentSlot.LEGS, 4, 0.0F, 225, new Item.Properties()));
    /** CHAINMAIL_BOOTS. */
    public static final Item f_42467_ = register("chainmail_boots", new ArmorItem(EquipmentSlot.FEET, 1, 0.0F, 195, new Item.Properties()));
    /** IRON_HELMET. */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, 0.0F, 165, new Item.Properties()));
    /** IRON_CHESTPLATE. */
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, 6, 0.0F, 240, new Item.Properties()));
    /** IRON_LEGGINGS. */
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(EquipmentSlot.LEGS, 5, 0.0F, 225, new Item.Properties()));
    /** IRON_BOOTS. */
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(EquipmentSlot.FEET, 2, 0.0F, 195, new Item.Properties()));
    /** DIAMOND_HELMET. */
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(EquipmentSlot.HEAD, 3, 2.0F, 363, new Item.Properties()));
    /** DIAMOND_CHESTPLATE. */
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(EquipmentSlot.CHEST, 8, 2.0F, 528, new Item.Properties()));
    /** DIAMOND_LEGGINGS. */
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(EquipmentSlot.LEGS, 6, 2.0F, 495, new Item.Properties()));
    /** DIAMOND_BOOTS. */
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(EquipmentSlot.FEET, 3, 2.0F, 429, new Item.Properties()));
    /** GOLDEN_HELMET. */
    public static final Item f_42476_ = register("golden_helmet", new ArmorItem(EquipmentSlot.HEAD, 2, 0.0F, 77, new Item.Properties()));
    /** GOLDEN_CHESTPLATE. */
    public static final Item f_42477_ = register("golden_chestplate", new ArmorItem(EquipmentSlot.CHEST, 5, 0.0F, 112, new Item.Properties()));
    /** GOLDEN_LEGGINGS. */
    public static final Item f_42478_ = register("golden_leggings", new ArmorItem(EquipmentSlot.LEGS, 3, 0.0F, 105, new Item.Properties()));
    /** GOLDEN_BOOTS. */
    public static final Item f_42479_ = register("golden_boots", new ArmorItem(EquipmentSlot.FEET, 1, 0.0F, 91, new Item.Properties()));
    /** NETHERITE_HELMET. */
    public static final Item f_42480_ = register("netherite_helmet", new ArmorItem(EquipmentSlot.HEAD, 3, 3.0F, 407, new Item.Properties()));
    /** NETHERITE_CHESTPLATE. */
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(EquipmentSlot.CHEST, 8, 3.0F, 592, new Item.Properties()));
    /** NETHERITE_LEGGINGS. */
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(EquipmentSlot.LEGS, 6, 3.0F, 555, new Item.Properties()));
    /** NETHERITE_BOOTS. */
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(EquipmentSlot.FEET, 3, 3.0F, 481, new Item.Properties()));

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
