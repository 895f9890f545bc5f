package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.structures.production.ProductionYields;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The merchant system's resource catalog: 4 build families followed by 11
 * weapon/food goods, in one fixed order, plus the unit conversions used to
 * count and remove them from containers.
 */
public final class MerchantResources {

    private MerchantResources() {}

    public enum Category { BUILD, WEAPON }

    public static final class Res {
        public final String key;          // catalog id ("WOOD", "iron_ingot", …)
        public final Category category;
        public final String display;
        /** Set for BUILD goods; null for WEAPON goods. */
        public final ResourceFamily family;
        /** Multiplier on this good's base units per emerald. */
        public final double valueWeight;

        Res(String key, Category category, String display, ResourceFamily family,
            double valueWeight) {
            this.key = key;
            this.category = category;
            this.display = display;
            this.family = family;
            this.valueWeight = valueWeight;
        }

        public boolean isBuild() { return category == Category.BUILD; }
    }

    /**
     * Order is part of the contract: BUILD goods come first, and forCategory and any slot
     * splitting follow this list order.
     */
    private static final List<Res> ALL = new ArrayList<>();

    static {
        // ── BUILD (4, first) ────────────────────────────────────────────────
        ALL.add(new Res("WOOD",  Category.BUILD, "Wood",  ResourceFamily.WOOD,  1));
        ALL.add(new Res("STONE", Category.BUILD, "Stone", ResourceFamily.STONE, 1));
        ALL.add(new Res("SAND",  Category.BUILD, "Sand",  ResourceFamily.SAND,  1));
        ALL.add(new Res("WOOL",  Category.BUILD, "Wool",  ResourceFamily.WOOL,  1));
        // ── WEAPON (11) ─────────────────────────────────────────────────────
        ALL.add(new Res("iron_ingot",            Category.WEAPON, "Iron",     null, 0.55));
        ALL.add(new Res("copper_ingot",          Category.WEAPON, "Copper",   null, 1.3));
        ALL.add(new Res("gold_ingot",            Category.WEAPON, "Gold",     null, 0.34));
        ALL.add(new Res("minecraft:coal",        Category.WEAPON, "Coal",     null, 1.3));
        ALL.add(new Res("minecraft:diamond",     Category.WEAPON, "Diamond",  null, 0.15));
        ALL.add(new Res("minecraft:gunpowder",   Category.WEAPON, "Gunpowder", null, 1.1));
        ALL.add(new Res("minecraft:redstone",    Category.WEAPON, "Redstone", null, 1.2));
        ALL.add(new Res("minecraft:lapis_lazuli", Category.WEAPON, "Lapis",   null, 1.2));
        ALL.add(new Res("leather",               Category.WEAPON, "Leather",  null, 1.0));
        ALL.add(new Res("food_grain",            Category.WEAPON, "Grain",    null, 3.0));
        ALL.add(new Res("food_meat",             Category.WEAPON, "Meat",     null, 2.0));
    }

    /**
     * Returns the shared list itself; callers must not modify it.
     */
    public static List<Res> all() { return ALL; }

    public static Res byKey(String key) {
        if (key == null) return null;
        // Exact, case-sensitive match against mixed key styles, so "minecraft:coal" and "coal"
        // differ.
        for (Res r : ALL) if (r.key.equals(key)) return r;
        return null;
    }

    /** The ordered goods of one category. */
    public static List<Res> forCategory(Category cat) {
        List<Res> out = new ArrayList<>();
        for (Res r : ALL) if (r.category == cat) out.add(r);
        return out;
    }

    /**
     * Whether the whole catalog has more goods than {@code slots} (at least 1)
     * can hold, so it must be split.
     */
    public static boolean needsSplit(int slots) {
        // With 15 goods, 9 slots need a split and 15 do not; 0 or negative slots count as 1.
        return ALL.size() > Math.max(1, slots);
    }

    /**
     * Every stock key a weapon good draws from: the metal goods sum their ingot
     * and raw keys, every other good uses its own key.
     */
    public static String[] stockKeys(Res res) {
        // Only the three metals have a raw key; these strings must match the keys used in the
        // equipment stock.
        switch (res.key) {
            case "iron_ingot":   return new String[]{"iron_ingot",   "minecraft:raw_iron"};
            case "copper_ingot": return new String[]{"copper_ingot", "minecraft:raw_copper"};
            case "gold_ingot":   return new String[]{"gold_ingot",   "minecraft:raw_gold"};
            default:             return new String[]{res.key};
        }
    }

    /** The chest item for a weapon-good key (null for BUILD goods / unknown). */
    public static Item weaponItem(String key) {
        // The key must not be null, because a switch on a null String throws; keys must stay in
        // step with ALL and weaponUnitsOf.
        return switch (key) {
            case "iron_ingot" -> Items.f_42416_;
            case "copper_ingot" -> Items.f_151052_;
            case "gold_ingot" -> Items.f_42417_;
            case "minecraft:coal" -> Items.f_42413_;
            case "minecraft:gunpowder" -> Items.f_42403_;
            case "minecraft:diamond" -> Items.f_42415_;
            case "minecraft:redstone" -> Items.f_42451_;
            case "minecraft:lapis_lazuli" -> Items.f_42534_;
            case "leather" -> Items.f_42454_;
            case "food_grain" -> Items.f_42405_;
            case "food_meat" -> Items.f_42579_;
            default -> null;
        };
    }

    // ── unit conversions ─────────────────────────────────────────────────────

    /** Total derived units of {@code res} in a container. */
    public static int countUnits(Container container, Res res) {
        int units = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack s = container.m_8020_(i);
            if (s.m_41619_()) continue;
            units += unitsOf(s, res);
        }
        return units;
    }

    /** A stack's derived units under {@code res}' conversion. */
    public static int unitsOf(ItemStack s, Res res) {
        // Example: 3 items worth 9 units each give 27 units.
        return unitsPerItemFor(s, res) * s.m_41613_();
    }

    /** Derived units per item of a weapon-good stack (1 each, 9 for the block forms). */
    private static int weaponUnitsOf(ItemStack s, String key) {
        // A result of 0 means the stack does not count toward this good at all.
        Item it = s.m_41720_();
        return switch (key) {
            // Each metal accepts two single-unit items, matching the ingot and raw keys in
            // stockKeys, and two 9-unit forms.
            case "iron_ingot" -> (it == Items.f_42416_ || it == Items.f_151050_) ? 1
                    : (it == Items.f_41913_ || it == Items.f_150995_) ? 9 : 0;
            case "copper_ingot" -> (it == Items.f_151052_ || it == Items.f_151051_) ? 1
                    : (it == Items.f_151000_ || it == Items.f_150996_) ? 9 : 0;
            case "gold_ingot" -> (it == Items.f_42417_ || it == Items.f_151053_) ? 1
                    : (it == Items.f_41912_ || it == Items.f_150997_) ? 9 : 0;
            case "minecraft:coal" -> it == Items.f_42413_ ? 1 : it == Items.f_42200_ ? 9 : 0;
            case "minecraft:gunpowder" -> it == Items.f_42403_ ? 1 : 0;
            case "minecraft:diamond" -> it == Items.f_42415_ ? 1 : it == Items.f_41959_ ? 9 : 0;
            case "minecraft:redstone" -> it == Items.f_42451_ ? 1 : it == Items.f_42153_ ? 9 : 0;
            case "minecraft:lapis_lazuli" -> it == Items.f_42534_ ? 1
                    : it == Items.f_41854_ ? 9 : 0;
            case "leather" -> it == Items.f_42454_ ? 1 : 0;
            case "food_grain" -> it == Items.f_42405_ || it == Items.f_42406_ ? 1
                    : it == Items.f_42129_ ? 9 : 0;
            // Meat has no 9-unit form, so removeUnits never overshoots on it.
            case "food_meat" -> isMeat(it) ? 1 : 0;
            default -> 0;
        };
    }

    private static boolean isMeat(Item it) {
        return it == Items.f_42579_ || it == Items.f_42580_
                || it == Items.f_42658_ || it == Items.f_42659_
                || it == Items.f_42485_ || it == Items.f_42486_
                || it == Items.f_42581_ || it == Items.f_42582_
                || it == Items.f_42697_ || it == Items.f_42698_;
    }

    /**
     * Whether offering this good is useful at the given site. Every
     * {@code WEAPON} good is always needed; sand is needed only on sandy
     * foundation; other build goods always.
     */
    public static boolean isNeeded(ServerLevel level, BlockPos pos, Res res) {
        if (res.category == Category.WEAPON) return true;
        // Sand is offered only where the site's foundation is sandy; every other good is always
        // offered.
        if (res.family == ResourceFamily.SAND) return isSandy(level, pos);
        return true;
    }

    /** Whether the foundation block at {@code pos} is sand or sandstone. */
    public static boolean isSandy(ServerLevel level, BlockPos pos) {
        Block b = TowerFoundation.foundationBlockFor(level, pos);
        return b == Blocks.f_49992_ || b == Blocks.f_49993_;
    }

    /**
     * Terrain scale on a BUILD good's demand at the given anchor: on sandy
     * foundation wood is scaled to 0.45 and stone to 0.8; everything else
     * (and every non-sandy site or weapon good) stays at 1.0.
     */
    public static double demandScale(ServerLevel level, BlockPos anchor, Res res) {
        if (!res.isBuild()) return 1.0;
        // Terrain scaling applies only on sandy foundations, so other sites keep the full target.
        if (!isSandy(level, anchor)) return 1.0;
        return switch (res.family) {
            case WOOD -> 0.45;
            case STONE -> 0.8;
            default -> 1.0;
        };
    }

    /**
     * Removes at least {@code units} units of {@code res} from the container when
     * available (block forms may overshoot), taking single-unit items before
     * multi-unit ones. Returns the units actually removed.
     */
    public static int removeUnits(Container container, Res res, int units) {
        if (units <= 0) return 0;
        int removed = 0;
        // pass 0 takes single-unit items, pass 1 the multi-unit ones
        for (int pass = 0; pass < 2 && removed < units; pass++) {
            boolean densePass = pass == 1;
            for (int i = 0; i < container.m_6643_() && removed < units; i++) {
                ItemStack s = container.m_8020_(i);
                if (s.m_41619_()) continue;
                int per = unitsPerItemFor(s, res);
                // Skips stacks that do not count, and stacks that belong to the other pass.
                if (per <= 0 || (per > 1) != densePass) continue;
                int need = units - removed;
                // Rounds up, so needing 5 units from 9-unit items takes 1 item.
                int take = Math.min(s.m_41613_(), (need + per - 1) / per);
                s.m_41774_(take);
                if (s.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
                // Can exceed units, and the return value includes that overshoot.
                removed += take * per;
            }
        }
        // The container is marked changed only when something was actually removed.
        if (removed > 0) container.m_6596_();
        return removed;
    }

    private static int unitsPerItemFor(ItemStack s, Res res) {
        if (s.m_41619_()) return 0;
        if (res.isBuild()) {
            ProductionYields.Value v = ProductionYields.classify(s);
            // BUILD units come only from a FAMILY classification of the same family; anything else
            // counts 0.
            return v.kind == ProductionYields.Kind.FAMILY && v.family == res.family ? v.unitsPerItem : 0;
        }
        return weaponUnitsOf(s, res.key);
    }
}
