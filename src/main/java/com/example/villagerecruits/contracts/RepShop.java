/*
 * Lists the gear a village sells for faction standing and carries out one purchase. catalogue()
 * rebuilds every entry on each call, reading the price scale and the firearms switch from the
 * config at that moment, and byId() searches that fresh list. buy() rejects a request, at no cost,
 * when the shop is disabled, the player may not use the board, the id is unknown, the player's
 * reputation tier is too low, or the goods cannot be built. Standing is spent only after all of
 * these pass, and the goods are handed over only after it is spent.
 */
package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.firearms.FirearmArsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Reputation shop — a village's stock of gear, bought with the faction standing the player has
 * earned. Each entry has a cost in standing and a minimum contract tier. Vanilla gear is listed
 * first; firearms come from FirearmArsenal's purchasable guns when enabled in the config.
 */
public final class RepShop {

    private RepShop() {}

    /** One thing a village can sell. stacks builds the goods fresh each time it is called. */
    public record Entry(String id, String display, int cost, int tier, Supplier<List<ItemStack>> stacks) {}

    /** The whole catalogue for the menu — vanilla gear, then the firearms. */
    public static List<Entry> catalogue() {
        // The order matters to the menu: vanilla entries come first, then any firearms.
        List<Entry> out = new ArrayList<>();
        addVanilla(out);
        addFirearms(out);
        return out;
    }

    private static void addVanilla(List<Entry> out) {
        // Every vanilla price is scaled by this one value. With a scale of 1.5, the shield's base
        // of 10 becomes 15.
        double scale = VRConfig.COMMON.REP_SHOP_PRICE_SCALE.get();
        out.add(new Entry("shield", "Reinforced Shield", price(10, scale), 1,
                () -> List.of(enchanted(Items.f_42740_, Enchantments.f_44986_, 3))));
        out.add(new Entry("arrows", "Spectral Arrows x64", price(6, scale), 1,
                () -> List.of(new ItemStack(Items.f_42737_, 64))));
        out.add(new Entry("iron_set", "Iron Armour, Protection II", price(25, scale), 2,
                () -> armourSet(Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_,
                        2, 2)));
        out.add(new Entry("diamond_sword", "Diamond Sword, Sharpness V", price(30, scale), 2,
                () -> {
                    // Each call of the supplier creates new stacks, so goods from one purchase are
                    // never reused by another.
                    ItemStack s = new ItemStack(Items.f_42388_);
                    s.m_41663_(Enchantments.f_44977_, 5);
                    s.m_41663_(Enchantments.f_44986_, 3);
                    return List.of(s);
                }));
        out.add(new Entry("power_bow", "Bow, Power V and Infinity", price(28, scale), 2,
                () -> {
                    ItemStack s = new ItemStack(Items.f_42411_);
                    s.m_41663_(Enchantments.f_44988_, 5);
                    s.m_41663_(Enchantments.f_44952_, 1);
                    s.m_41663_(Enchantments.f_44986_, 3);
                    return List.of(s);
                }));
        out.add(new Entry("golden_apples", "Golden Apples x8", price(14, scale), 2,
                () -> List.of(new ItemStack(Items.f_42436_, 8))));
        out.add(new Entry("diamond_set", "Diamond Armour, Protection IV / Unbreaking III", price(60, scale), 3,
                () -> armourSet(Items.f_42472_, Items.f_42473_, Items.f_42474_,
                        Items.f_42475_, 4, 3)));
        out.add(new Entry("mending_book", "Book of Mending", price(45, scale), 3,
                () -> List.of(EnchantedBookItem.m_41161_(
                        new EnchantmentInstance(Enchantments.f_44962_, 1)))));
    }

    private static void addFirearms(List<Entry> out) {
        // When this switch is off, gun ids are not in the catalogue, so byId returns null and buy
        // answers that they do not stock it.
        if (!VRConfig.COMMON.REP_SHOP_FIREARMS.get()) return;
        double scale = VRConfig.COMMON.REP_SHOP_PRICE_SCALE.get();
        for (FirearmArsenal.Purchasable gun : FirearmArsenal.purchasableGuns()) {
            int base;
            int tier;
            // Any gun class other than SIDEARM or RIFLE falls to the default branch, which is the
            // most expensive.
            switch (gun.cls()) {
                case SIDEARM -> { base = 20; tier = 2; }
                case RIFLE -> { base = 40; tier = 3; }
                default -> { base = 70; tier = 3; }
            }
            // The display name is read once, when the catalogue is built, not at purchase time.
            String display = gun.weapon().m_41786_().getString();
            // No vanilla id contains a slash, so the "gun/" prefix keeps gun ids apart from
            // vanilla ones.
            out.add(new Entry("gun/" + gun.label(), display, price(base, scale), tier,
                    () -> {
                        List<ItemStack> stacks = new ArrayList<>();
                        stacks.add(gun.weapon().m_41777_());
                        if (!gun.ammo().m_41619_()) stacks.add(gun.ammo().m_41777_());
                        return stacks;
                    }));
        }
    }

    private static int price(int base, double scale) {
        // The scaled price is rounded, and never falls below 1. For example, base 25 at scale 0.1
        // gives 2.5, which rounds to 3. Base 6 at scale 0.05 gives 0.3, which rounds to 0 and is
        // raised to 1.
        return Math.max(1, (int) Math.round(base * scale));
    }

    private static ItemStack enchanted(Item item, Enchantment ench, int level) {
        ItemStack s = new ItemStack(item);
        s.m_41663_(ench, level);
        return s;
    }

    private static List<ItemStack> armourSet(Item helmet, Item chest, Item legs, Item boots, int protection, int unbreaking) {
        List<ItemStack> out = new ArrayList<>();
        // All four pieces get the same two enchantment levels, and they are returned in the order
        // helmet, chest, legs, boots.
        for (Item piece : List.of(helmet, chest, legs, boots)) {
            ItemStack s = new ItemStack(piece);
            s.m_41663_(Enchantments.f_44965_, protection);
            s.m_41663_(Enchantments.f_44986_, unbreaking);
            out.add(s);
        }
        return out;
    }

    /** The entry with this id, or null. */
    public static Entry byId(String id) {
        if (id == null) return null;
        // This rebuilds the whole catalogue on every lookup and returns the first entry whose id
        // matches. The suppliers are not invoked here.
        for (Entry e : catalogue()) if (e.id().equals(id)) return e;
        return null;
    }

    /**
     * Spend standing for one entry and hand over the goods. The shop, board and tier rules are
     * all checked here before anything is spent.
     */
    public static ContractActions.Result buy(ServerLevel level, ServerPlayer player, NobleVillage village, String entryId) {
        if (!VRConfig.COMMON.REP_SHOP_ENABLED.get()) {
            return new ContractActions.Result(false, "They have nothing to sell.");
        }
        if (!ContractActions.mayUseBoard(player)) {
            return new ContractActions.Result(false, "Only a free agent can deal with them.");
        }
        Entry entry = byId(entryId);
        if (entry == null) {
            return new ContractActions.Result(false, "They do not stock that.");
        }
        ReputationTier tier = FactionReputation.tier(player.m_20148_(), village.factionId());
        // The tier comes from the player's raw standing with this faction. For example, a Trusted
        // player (contract tier 2) can buy the tier 2 diamond sword but not the tier 3 diamond
        // set.
        if (tier.contractTier() < entry.tier()) {
            return new ContractActions.Result(false, "They keep that for people they trust more.");
        }
        List<ItemStack> goods;
        try {
            // The goods are built before any standing is spent. A supplier that throws then ends
            // the purchase without charging the player.
            goods = entry.stacks().get();
        } catch (Throwable t) {
            // A failing item must cost the buyer nothing.
            return new ContractActions.Result(false, "They cannot lay hands on that right now.");
        }
        // A null or empty result counts as a failure, so the player is not charged for nothing.
        if (goods == null || goods.isEmpty()) {
            return new ContractActions.Result(false, "They cannot lay hands on that right now.");
        }
        // If spend() returns false, the reply reports both the price and the player's current
        // standing.
        if (!FactionReputation.spend(level, player.m_20148_(), village.factionId(), entry.cost())) {
            return new ContractActions.Result(false,
                "That costs " + entry.cost() + " standing and you have "
                    + FactionReputation.get(player.m_20148_(), village.factionId()) + ".");
        }
        // The goods are given out only after the spend has succeeded. No step in this method
        // returns standing once it is spent.
        for (ItemStack s : goods) {
            if (!player.m_150109_().m_36054_(s) && !s.m_41619_()) player.m_36176_(s, false);
        }
        return new ContractActions.Result(true, "Bought " + entry.display() + " for " + entry.cost() + " standing.");
    }
}
