package com.example.villagerecruits.armory.cost;

import com.example.villagerecruits.armory.ArmoryIds;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.MaterialEquivalence;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.firearms.FirearmArsenal;
import com.example.villagerecruits.structures.production.MinableOres;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

import org.slf4j.Logger;

/**
 * Prices an armory item.
 *
 * <p>A craftable item costs its cheapest recipe priced down to the materials the village sources.
 * An item with no recipe that a mob drops costs the configured "mob-drop" price. A world-only item
 * (mined ore and the like) or a boss's loot is unobtainable and is refused with that reason.
 */
public final class ArmoryPricing {
    private ArmoryPricing() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Final prices per item. A refusal that may clear once recipes change is not stored. */
    private static final Map<Item, ItemPrice> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Firearm prices keyed by the gun variant, since one item can stand for many guns. */
    private static final Map<String, ItemPrice> VARIANT_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Arsenal guns priced from their recipe alone, keyed by gun id (or item id). */
    private static final Map<String, ItemPrice> ARSENAL_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * What a production structure pays to MAKE an item, keyed by the item and the structure's own
     * material. Kept apart from {@link #CACHE}, which answers what the item is worth to a buyer.
     */
    private static final Map<String, ItemPrice> PRODUCTION_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Stored in {@link #ARSENAL_CACHE} and {@link #PRODUCTION_CACHE} for a result that has no recipe. */
    private static final ItemPrice NO_RECIPE = ItemPrice.refused("no recipe");

    /**
     * Memoised subtree prices, so a material shared by many recipes is walked once rather than once
     * per parent that mentions it.
     */
    private static final Map<Item, Sub> SUB_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * What a subtree cost to build: the priced {@code units} and the money, or no units with WHERE the
     * walk bottomed out &mdash; the blocking item plus how many levels below the subtree's own root it
     * was met, so a caller re-anchors the reason to its own depth.
     */
    private record Sub(Map<String, Double> units, double money,
            Item blame, int blameDepth, int negBudget) {
        /** A refusal, recorded with the remaining depth it was established with. */
        static Sub miss(Item blame, int relDepth, int budget) {
            // Units stay null, and that null is what makes sourceable() false.
            return new Sub(null, 0, blame, relDepth, budget);
        }

        static Sub of(com.example.villagerecruits.armory.cost.ItemPrice.Builder b) {
            // A price holds at any depth, so its budget is the maximum and the headroom check
            // never rejects it.
            return new Sub(Map.copyOf(b.units), b.money, null, 0, Integer.MAX_VALUE);
        }

        boolean sourceable() { return units != null; }

        com.example.villagerecruits.armory.cost.ItemPrice.Builder toBuilder() {
            var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
            // Each reuse gets its own builder, so a caller's arithmetic never reaches the memo.
            b.units.putAll(units);
            b.money = money;
            return b;
        }
    }

    /**
     * The state of one resolution, threaded down the walk.
     *
     * <p>{@code blame} collects the deepest obstruction met. {@code tainted} marks a trail that passed
     * a cycle cut at an ancestor, whose result therefore depends on the path and must not be memoised.
     * {@code nodes} is the step budget spent; {@code exhausted} is set once it runs out.
     */
    private static final class Ctx {
        /** The deepest real obstruction met, or {@code null}. Not final: a nested subtree swaps its own. */
        Blame blame;
        final int maxDepth;
        final boolean recipePricing;
        boolean tainted;
        /** Set when the depth limit cut a recipe search short on this trail. */
        boolean cut;
        int nodes;
        boolean exhausted;

        Ctx(Blame blame) {
            this.blame = blame;
            this.maxDepth = maxDepth();
            this.recipePricing = recipePricingOn();
        }
    }

    /**
     * Is the armory cost switched on. Off means every item is free.
     */
    public static boolean enabled() {
        try {
            return VRConfig.COMMON.ARMORY_PIN_COST.get();
        } catch (Throwable ignored) {
            // If the setting cannot be read, the cost is off and everything is free.
            return false;
        }
    }

    /**
     * Price of one item, cached per item until the recipes reload.
     */
    public static ItemPrice priceOf(ServerLevel level, Item item) {
        if (item == null) return ItemPrice.refused("unknown item");
        if (!enabled()) return ItemPrice.FREE;

        // Without a running server there are no recipes to walk, so the item is free rather than
        // refused.
        if (level == null || level.m_7654_() == null) return ItemPrice.FREE;
        refreshIfReloaded(level);
        ItemPrice cached = CACHE.get(item);
        if (cached != null) return cached;
        ItemPrice price;
        try {
            price = resolveTimed(level, item);
        } catch (Throwable t) {
            // A pricing failure must never break the caller. Refuse this one item.
            LOG.warn("[Armory] could not price {}: {}", ArmorySourcing.idOf(item), t.toString());
            price = ItemPrice.refused("this item cannot be priced");
        }
        // A refusal that could not be traced may clear once more recipes are known, so it is not kept.
        if (!isTransientRefusal(price)) CACHE.put(item, price);
        return price;
    }

    /**
     * Price of one armory entry by id. A firearm variant is priced from its gun's recipe (when recipe
     * pricing is on) or else the flat gun table; anything else, or a gun neither can price, falls back
     * to the item's own price.
     */
    public static ItemPrice priceOf(ServerLevel level, String itemId) {
        Item item = ArmoryIds.item(itemId);
        if (item == null) return ItemPrice.refused("unknown item: " + itemId);
        if (!enabled()) return ItemPrice.FREE;
        if (level == null || level.m_7654_() == null) return ItemPrice.FREE;
        refreshIfReloaded(level);
        String variant = ArmoryIds.variant(itemId);
        if (variant != null) {
            ResourceLocation gun = ResourceLocation.m_135820_(variant);
            // A variant whose id does not parse is still priced, just never cached.
            ItemPrice cached = gun == null ? null : VARIANT_CACHE.get(gun.toString());
            if (cached != null) return cached;
            // The gun's own registered recipe before the flat table.
            ItemPrice.Builder b = recipePricingOn() ? taczRecipePrice(level, gun) : null;
            if (b == null) b = firearmPrice(item, gun);
            if (b != null) {
                ItemPrice price = b.build(scale());
                // Cached by gun id, so every item standing for that gun shares the price.
                if (gun != null) VARIANT_CACHE.put(gun.toString(), price);
                return price;
            }
        }
        return priceOf(level, item);
    }

    /**
     * A firearm priced from the flat gun table: iron, gold and diamonds, or plain money when the
     * material economy is off. Null when the table does not know the gun.
     */
    private static ItemPrice.Builder firearmPrice(Item item, ResourceLocation taczGunId) {
        int[] gun = FirearmArsenal.priceOf(item, taczGunId);
        if (gun == null) return null;
        var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
        if (materialEconomy()) {
            // The table's slots are 0 iron, 1 gold, 2 diamond and 3 money.
            b.add("iron_ingot", gun[0]);
            b.add("gold_ingot", gun[1]);
            b.add("minecraft:diamond", gun[2]);
        } else {
            b.money = gun[3];
        }
        return b;
    }

    /**
     * The gun's build, priced from TACZ's own craft recipe down to the materials it is made of. Each
     * input is priced through {@link #cheapestOption}.
     */
    private static ItemPrice.Builder taczRecipePrice(ServerLevel level, ResourceLocation gunId) {
        if (level == null || level.m_7654_() == null || gunId == null) return null;
        var inputs = TaczGunRecipes.inputsFor(level.m_7654_().m_129894_(), gunId);
        if (inputs == null || inputs.isEmpty()) return null;

        var total = new ItemPrice.Builder();
        Deque<Item> visiting = new ArrayDeque<>();
        // No breadcrumb, because this path returns null rather than a worded refusal.
        Ctx ctx = new Ctx(null);
        for (var in : inputs) {
            var one = cheapestOption(level, in.ingredient(), visiting, 0, ctx);
            // An input that cannot be priced means the build cannot be costed.
            if (one == null) return null;
            // Each input's per-unit price times the count the recipe asks for.
            total.addAll(one, in.count());
        }
        // A build whose inputs all priced to nothing counts as unpriced, not free.
        return total.units.isEmpty() && total.money <= 0 ? null : total;
    }

    /** Whether guns are priced from their TACZ recipes. */
    private static boolean recipePricingOn() {
        try {
            return VRConfig.COMMON.FIREARM_RECIPE_PRICING.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Whether prices are paid in materials rather than money. */
    private static boolean materialEconomy() {
        try {
            return VRConfig.COMMON.EQUIPMENT_MATERIALS_ENABLED.get();
        } catch (Throwable ignored) {
            // Unlike the other settings, a failing read here falls back to materials rather than
            // off.
            return true;
        }
    }

    /**
     * Drops every cache the moment the server's recipe manager identity changes, so prices always
     * follow the recipes currently loaded.
     */
    private static void refreshIfReloaded(ServerLevel level) {
        if (level == null || level.m_7654_() == null) return;
        RecipeManager rm = level.m_7654_().m_129894_();
        synchronized (ArmoryPricing.class) {
            // Compared by identity, since a reload installs a new recipe manager. Everything
            // derived from the old one is dropped in one locked step.
            if (rm != indexedFrom) {
                recipeIndex = null;
                indexedFrom = rm;
                CACHE.clear();
                SUB_CACHE.clear();
                VARIANT_CACHE.clear();
                ARSENAL_CACHE.clear();
                PRODUCTION_CACHE.clear();
                TaczGunRecipes.clear();
                ArmorySourcing.clearCaches();
            }
        }
    }

    /** Forgets all memoised prices and the recipe index. */
    public static synchronized void clear() {
        CACHE.clear();
        SUB_CACHE.clear();
        VARIANT_CACHE.clear();
        ARSENAL_CACHE.clear();
        PRODUCTION_CACHE.clear();
        TaczGunRecipes.clear();
        recipeIndex = null;
        indexedFrom = null;
        ArmorySourcing.clearCaches();
    }

    /** The deepest real obstruction the walk met. */
    private static final class Blame {
        Item item;
        /**
         * Starts below zero so that a blocker at depth 0 is still recorded.
         */
        int depth = -1;

        /** Keeps the deepest ({@code >}, not {@code >=}): a blocker found deeper is the real one, the
         *  rest of the tree would only repeat the same cause. */
        void note(Item candidate, int at) {
            // Strictly greater, so among blockers at equal depth the first one met is kept.
            if (candidate != null && at > depth) {
                item = candidate;
                depth = at;
            }
        }
    }

    /** Resolves one uncached item and logs what the resolution cost, when it was slow or gave up. */
    private static ItemPrice resolveTimed(ServerLevel level, Item item) {
        long started = System.nanoTime();
        // One breadcrumb for the whole walk: it records the DEEPEST obstruction met, which is the one
        // a refusal should name.
        Blame blame = new Blame();
        Ctx ctx = new Ctx(blame);
        // The root starts at depth 0, and its inputs start at depth 1.
        var b = accumulate(level, item, new ArrayDeque<>(), 0, ctx);
        ItemPrice price;
        if (b != null) {
            price = b.build(scale());
        } else if (ctx.exhausted) {
            // The step budget ran out, which is not the same thing as unobtainable.
            price = ItemPrice.refused(prettyName(item)
                    + " is too tangled a recipe tree to price on this modpack");
        } else {
            // If the blocker is the item itself, or nothing was noted, the refusal falls back to
            // the item's own reason.
            price = refusalFor(item, new ArrayDeque<>(), 0, blame);
        }
        long ms = (System.nanoTime() - started) / 1_000_000;
        // Slow walks and exhausted walks are both logged, with the steps spent.
        if (ms >= SLOW_PRICE_MS || ctx.exhausted) {
            LOG.warn("[Armory] pricing {} took {} ms, {} resolution steps{}",
                    ArmorySourcing.idOf(item), ms, ctx.nodes,
                    ctx.exhausted ? " - GAVE UP at the step budget" : "");
        }
        return price;
    }

    /**
     * Price of one item inside a walk, through {@link #SUB_CACHE}. A memoised refusal is reused only
     * when this walk has no more depth left than the one that established it.
     */
    private static com.example.villagerecruits.armory.cost.ItemPrice.Builder accumulate(
            ServerLevel level, Item item, java.util.Deque<Item> visiting, int depth, Ctx ctx) {
        if (item == null) return null;
        int remaining = ctx.maxDepth - depth;
        Sub memo = SUB_CACHE.get(item);
        // A memoised price is always reused. A memoised refusal is reused only when this walk has
        // no more headroom than the walk that recorded it. With more depth left, a deeper recipe
        // might still price the item, so it is searched again. Example: a refusal recorded with 3
        // levels left is reused at 2 levels left, but not at 5.
        if (memo != null && (memo.sourceable() || remaining <= memo.negBudget)) {
            if (memo.sourceable()) return memo.toBuilder();
            // Re-anchors the memo's blocker to this walk. If the memo was blocked 2 levels below
            // the item and the item is met at depth 3, the blocker is noted at depth 5.
            if (ctx.blame != null) ctx.blame.note(memo.blame, depth + memo.blameDepth);
            return null;
        }
        // Marked tainted as well as exhausted, so this refusal and every ancestor that depended on
        // it stay out of SUB_CACHE.
        if (ctx.nodes >= NODE_BUDGET) {
            ctx.exhausted = true;
            ctx.tainted = true;
            return null;
        }
        // Taint, cut and blame are reset per subtree, so what gets memoised reflects only this
        // item's own search. The outer values are merged back afterwards.
        boolean outerTaint = ctx.tainted;
        boolean outerCut = ctx.cut;
        Blame outerBlame = ctx.blame;
        Blame sub = new Blame();
        ctx.tainted = false;
        ctx.cut = false;
        ctx.blame = sub;
        ctx.nodes++;
        com.example.villagerecruits.armory.cost.ItemPrice.Builder result;
        try {
            result = compute(level, item, visiting, depth, ctx);
        } finally {
            // Restored in finally, so a throw inside compute never leaves the caller collecting
            // into this subtree's breadcrumb.
            ctx.blame = outerBlame;
        }
        boolean subTaint = ctx.tainted;
        // Taint and cut only ever spread upward. An ancestor of a cycle cut or depth cut is
        // equally path-dependent.
        ctx.tainted = outerTaint || subTaint;
        boolean subCut = ctx.cut;
        ctx.cut = outerCut || subCut;
        // Hand the subtree's deepest obstruction up to the caller's breadcrumb.
        if (outerBlame != null && sub.item != null) outerBlame.note(sub.item, sub.depth);
        if (result != null) {
            // A price found on a trail cut short depends on the path, so it is not kept.
            if (!subTaint && !subCut) SUB_CACHE.put(item, Sub.of(result));
        } else if (!subTaint) {
            // No cycle cut this search short, so the refusal holds for this much headroom. Record where
            // it bottomed out, relative to this item.
            SUB_CACHE.put(item, sub.item == null ? Sub.miss(item, 0, remaining)
                    : Sub.miss(sub.item, sub.depth - depth, remaining));
        }
        return result;
    }

    private static com.example.villagerecruits.armory.cost.ItemPrice.Builder compute(
            ServerLevel level, Item item, java.util.Deque<Item> visiting, int depth, Ctx ctx) {
        // An item with its own counter is one unit of that counter.
        String counter = ArmorySourcing.counterFor(item);
        // The order matters: a counter wins over a family, and a family wins over a conversion.
        // Only after all three does a recipe search run.
        if (counter != null) {
            var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
            b.add(counter, 1.0);
            return b;
        }

        // An item made of a family material costs that family's units.
        ResourceFamily fam = ArmorySourcing.familyFor(item);
        if (fam != null) {
            var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
            b.add(fam.name(), ArmorySourcing.perFamilyUnit(item));
            return b;
        }

        // An item converted from a source costs that source's units per result.
        ArmorySourcing.Conversion conv = ArmorySourcing.conversionFor(item);
        if (conv != null && conv.unitsPerResult() > 0) {
            var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
            b.add(conv.sourceKey(), conv.unitsPerResult());
            return b;
        }

        // With recipe pricing off, a gun takes the flat gun table before any recipe search.
        if (!ctx.recipePricing) {
            var flat = firearmPrice(item, null);
            if (flat != null) return flat;
        }

        // A world-only item cannot come from the village.
        if (ArmorySourcing.isWorldOnly(item)) { if (ctx.blame != null) ctx.blame.note(item, depth); return null; }
        // A boss's loot can never be bought.
        ArmorySourcing.MobDrop drop = ArmorySourcing.mobDropFor(item);
        if (drop != null && drop.boss()) { if (ctx.blame != null) ctx.blame.note(item, depth); return null; }

        // A derived counter competes with the cheapest recipe; the lighter of the two wins.
        String derivedCounter = ArmorySourcing.derivedCounterFor(item);
        ItemPrice.Builder derived = null;
        if (derivedCounter != null) {
            derived = new ItemPrice.Builder();
            derived.add(derivedCounter, 1.0);
        }

        ItemPrice.Builder best = bestRecipe(level, item, visiting, depth, ctx);
        // Only a strictly lighter recipe beats the derived counter. On a tie the counter is used.
        if (best != null && (derived == null || best.weight() < derived.weight())) return best;
        if (derived != null) return derived;

        // No priceable recipe: try the flat gun table.
        ItemPrice.Builder gun = firearmPrice(item, null);
        if (gun != null) return gun;

        // A nugget is a ninth of its ingot.
        ItemPrice.Builder nugget = nuggetPrice(level, item, visiting, depth, ctx);
        if (nugget != null) return nugget;

        // No recipe, but a mob drops it: the configured mob-drop price per unit of the drop's price.
        if (drop != null) {
            var b = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
            // A drop price of zero or below counts as 1. With the default 24 and a drop price of
            // 3, this charges 72 money.
            b.money = (double) mobDropPrice() * Math.max(1, drop.price());
            return b;
        }

        // Reached only when nothing else answered, so the blocker names this item.
        if (ctx.blame != null) ctx.blame.note(item, depth);
        return null;
    }

    /** The cheapest of every recipe whose inputs all price &mdash; lowest weight. Null if none do,
     *  if the depth limit is reached, or if that means walking the item into itself. */
    private static com.example.villagerecruits.armory.cost.ItemPrice.Builder bestRecipe(
            ServerLevel level, Item item, java.util.Deque<Item> visiting, int depth, Ctx ctx) {
        // A cycle walked into is cut here, so what it costs depends on where the walk entered it.
        // Mark it, so the ancestors that passed through the cut are not memoised.
        if (visiting.contains(item)) { ctx.tainted = true; return null; }
        if (depth >= ctx.maxDepth) { ctx.cut = true; return null; }
        visiting.push(item);
        try {
            com.example.villagerecruits.armory.cost.ItemPrice.Builder best = null;
            double bestWeight = Double.MAX_VALUE;
            for (var recipe : recipesFor(level, item)) {
                var candidate = fromRecipe(level, recipe, visiting, depth, ctx);
                if (candidate == null) continue;
                double w = candidate.weight();
                // Strictly lower, so on equal weight the first recipe in index order wins.
                if (w < bestWeight) { bestWeight = w; best = candidate; }
            }
            return best;
        } finally {
            visiting.pop();
        }
    }

    /**
     * A gun priced from its recipe and nothing else, unscaled: the TACZ recipe for a TACZ gun, or the
     * item's cheapest recipe otherwise. Null when no recipe prices it. Cached per gun.
     */
    public static ItemPrice arsenalRecipePrice(ServerLevel level, Item item, ResourceLocation taczGunId) {
        if (level == null || level.m_7654_() == null) return null;
        refreshIfReloaded(level);
        String key = taczGunId != null ? taczGunId.toString() : ArmorySourcing.idOf(item);
        if (key == null) return null;
        ItemPrice cached = ARSENAL_CACHE.get(key);
        // ConcurrentHashMap cannot hold null, so NO_RECIPE stands for "no recipe" to tell it apart
        // from "not priced yet".
        if (cached != null) return cached == NO_RECIPE ? null : cached;
        try {
            ItemPrice.Builder b;
            if (taczGunId != null) {
                b = taczRecipePrice(level, taczGunId);
            } else {
                // Goes straight to the recipe search, so the item's own counter, family or
                // conversion price never applies here.
                b = item == null ? null : bestRecipe(level, item, new ArrayDeque<>(), 0, new Ctx(null));
            }
            // Left unscaled, unlike priceOf, which applies the configured cost scale.
            ItemPrice price = b == null ? null : b.build(1.0);
            ARSENAL_CACHE.put(key, price == null ? NO_RECIPE : price);
            return price;
        } catch (Throwable t) {
            LOG.warn("[Armory] could not price gun {}: {}",
                    taczGunId != null ? taczGunId : ArmorySourcing.idOf(item), t.toString());
            return null;
        }
    }

    /**
     * What a production structure pays to make {@code units} of an item: its cheapest recipe that does
     * not spend the structure's own material ({@code selfKey}). Null when none does. Only the
     * single-unit price is cached.
     */
    public static ItemPrice productionPrice(ServerLevel level, Item item, String selfKey, int units) {
        if (level == null || level.m_7654_() == null || item == null || selfKey == null) return null;
        if (units <= 0) return null;
        refreshIfReloaded(level);
        String cacheKey = ArmorySourcing.idOf(item) + "@" + selfKey;
        // The cache key carries no unit count, so only the single-unit price is read or stored.
        if (units == 1) {
            ItemPrice cached = PRODUCTION_CACHE.get(cacheKey);
            if (cached != null) return cached == NO_RECIPE ? null : cached;
        }
        try {
            // The item itself is on the path, so no recipe may loop back through it.
            Deque<Item> visiting = new ArrayDeque<>();
            // With the item already on the path, a recipe that needs the item itself is cut as a
            // cycle.
            visiting.push(item);
            Ctx ctx = new Ctx(null);
            ItemPrice.Builder best = null;
            double bestWeight = Double.MAX_VALUE;
            for (Recipe<?> recipe : recipesFor(level, item)) {
                var candidate = fromRecipe(level, recipe, visiting, 0, ctx);
                // A recipe that spends the structure's own material, or an equivalent, is passed
                // over even if it is the cheapest.
                if (candidate == null || paysInItself(candidate, selfKey)) continue;
                double w = candidate.weight();
                if (w < bestWeight) { bestWeight = w; best = candidate; }
            }
            ItemPrice price = best == null ? null : best.build(units);
            if (units == 1) PRODUCTION_CACHE.put(cacheKey, price == null ? NO_RECIPE : price);
            return price;
        } catch (Throwable t) {
            LOG.warn("[Armory] could not price production of {}: {}", ArmorySourcing.idOf(item), t.toString());
            return null;
        }
    }

    /** Whether a price spends the given material, or one equivalent to it. */
    private static boolean paysInItself(ItemPrice.Builder candidate, String selfKey) {
        for (String key : candidate.units.keySet()) {
            if (key.equals(selfKey) || MaterialEquivalence.sameMaterial(key, selfKey)) return true;
        }
        return false;
    }

    /**
     * Price of ONE output of a recipe, or null if any input cannot be priced.
     */
    private static com.example.villagerecruits.armory.cost.ItemPrice.Builder fromRecipe(ServerLevel level,
                    net.minecraft.world.item.crafting.Recipe<?> recipe, java.util.Deque<Item> visiting,
                    int depth, Ctx ctx) {
        List<net.minecraft.world.item.crafting.Ingredient> inputs;
        int outputs;
        try {
            if (recipe.m_5598_()) return null;
            inputs = recipe.m_7527_();
            net.minecraft.world.item.ItemStack result = recipe.m_8043_(level.m_9598_());
            outputs = result.m_41619_() ? 0 : result.m_41613_();
        } catch (Throwable ignored) {
            // A recipe that cannot describe itself cannot be priced. Skip it rather than guess.
            return null;
        }
        // A recipe with no output count or no inputs cannot be spread per output, so it is
        // skipped.
        if (outputs <= 0 || inputs == null || inputs.isEmpty()) return null;

        var total = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
        boolean sawInput = false;
        for (net.minecraft.world.item.crafting.Ingredient ing : inputs) {
            // A skipped slot neither blocks the recipe nor adds cost.
            if (ing == null || ing.m_43947_()) continue;
            var cheapest = cheapestOption(level, ing, visiting, depth, ctx);
            if (cheapest == null) return null;
            total.addAll(cheapest, 1.0);
            sawInput = true;
        }
        // A recipe whose every slot was skipped is refused rather than priced as free.
        if (!sawInput) return null;

        // Spread over the recipe's output count.
        var perOutput = new com.example.villagerecruits.armory.cost.ItemPrice.Builder();
        // Example: inputs totalling 3 iron, with 4 outputs, give 0.75 iron for each output.
        perOutput.addAll(total, 1.0 / outputs);
        return perOutput;
    }

    /**
     * A {@code forge:nuggets/<metal>} item prices at one ninth of the cheapest ingot in
     * {@code forge:ingots/<metal>}.
     */
    private static ItemPrice.Builder nuggetPrice(ServerLevel level, Item item, Deque<Item> visiting, int depth, Ctx ctx) {
        String material = MinableOres.materialTagOf(item);
        if (material == null || !material.startsWith("forge:nuggets/")) return null;
        String metal = material.substring("forge:nuggets/".length());
        if (metal.isEmpty()) return null;
        ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
        if (tags == null) return null;
        ResourceLocation ingotTag = ResourceLocation.m_135820_("forge:ingots/" + metal);
        if (ingotTag == null) return null;
        TagKey<Item> ingots = TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), ingotTag);
        ItemPrice.Builder best = null;
        double bestWeight = Double.MAX_VALUE;
        for (Item ingot : tags.getTag(ingots)) {
            // The nugget itself is skipped in case it also sits in the ingot tag.
            if (ingot == null || ingot == item) continue;
            // One level deeper, like any other input, so nugget chains count against the depth
            // limit.
            var b = accumulate(level, ingot, visiting, depth + 1, ctx);
            if (b == null) continue;
            double w = b.weight();
            if (w < bestWeight) { bestWeight = w; best = b; }
        }
        if (best == null) return null;
        var per = new ItemPrice.Builder();
        // Example: an ingot costing 1 iron gives about 0.111 iron per nugget.
        per.addAll(best, 1.0 / NUGGETS_PER_INGOT);
        return per;
    }

    /** The lightest-priced item an ingredient accepts, or null if none of them prices. */
    private static ItemPrice.Builder cheapestOption(ServerLevel level, Ingredient ingredient, Deque<Item> visiting,
            int depth, Ctx ctx) {
        ItemPrice.Builder best = null;
        double bestWeight = Double.MAX_VALUE;
        ItemStack[] options;
        try {
            options = ingredient.m_43908_();
        } catch (Throwable ignored) {
            return null;
        }
        for (ItemStack option : options) {
            if (option == null || option.m_41619_()) continue;
            // Each option is one level below the recipe that asked for it.
            var b = accumulate(level, option.m_41720_(), visiting, depth + 1, ctx);
            if (b == null) continue;
            double w = b.weight();
            if (w < bestWeight) { bestWeight = w; best = b; }
        }
        return best;
    }

    /** The refusal for an item that could not be priced, naming the deepest blocker when there is one. */
    private static ItemPrice refusalFor(Item item, Deque<Item> visiting, int depth, Blame blame) {
        String name = prettyName(item);
        // The blocker is named only when it differs from the item, so the message never reads "X
        // needs X".
        if (blame != null && blame.item != null && blame.item != item) {
            return ItemPrice.refused(name + " needs " + prettyName(blame.item) + ", " + whyUnobtainable(blame.item));
        }
        // Reached from resolveTimed with an empty path and depth 0. So this branch applies unless
        // the configured depth is 0 or below.
        if (visiting.isEmpty() && depth < maxDepth()) {
            return ItemPrice.refused(name + " \u2014 " + whyUnobtainable(item));
        }
        return ItemPrice.refused(name + " cannot be traced to anything the village makes");
    }

    private static String whyUnobtainable(Item item) {
        ArmorySourcing.MobDrop drop = ArmorySourcing.mobDropFor(item);
        if (drop != null && drop.boss()) {
            return "which comes from " + drop.source() + ", and a village cannot buy a trophy";
        }
        if (ArmorySourcing.isWorldOnly(item)) return "which has to be MINED \u2014 no village produces it";
        return "which the village has no way to obtain";
    }

    /** The item's id path with underscores as spaces. */
    private static String prettyName(Item item) {
        String id = ArmorySourcing.idOf(item);
        if (id == null) return "that item";
        // "minecraft:iron_sword" becomes "iron sword". An id without a colon keeps its whole text,
        // because indexOf gives -1.
        return id.substring(id.indexOf(':') + 1).replace('_', ' ');
    }

    private static List<Recipe<?>> recipesFor(ServerLevel level, Item item) {
        List<Recipe<?>> out = index(level).get(item);
        return out == null ? List.of() : out;
    }

    /** Step budget for one resolution before it gives up. */
    private static final int NODE_BUDGET = 1_000_000;

    /** A resolution taking at least this long is logged. */
    private static final long SLOW_PRICE_MS = 20L;

    /** Recipes by the item they make, built once per recipe manager. */
    private static Map<Item, List<net.minecraft.world.item.crafting.Recipe<?>>> recipeIndex;
    private static net.minecraft.world.item.crafting.RecipeManager indexedFrom;

    /** Nuggets in one ingot. */
    private static final double NUGGETS_PER_INGOT = 9.0;

    /**
     * Synchronized and built once per recipe manager. A failure midway keeps the partial index
     * until the next reload.
     */
    private static synchronized Map<Item, List<Recipe<?>>> index(ServerLevel level) {
        var cached = recipeIndex;
        if (cached != null) return cached;
        long started = System.nanoTime();
        var built = new java.util.HashMap<Item, List<net.minecraft.world.item.crafting.Recipe<?>>>();
        try {
            for (var recipe : level.m_7654_().m_129894_().m_44051_()) {
                try {
                    if (recipe.m_5598_()) continue;
                    var out = recipe.m_8043_(level.m_9598_());
                    if (out.m_41619_()) continue;
                    // Grouped by the result item alone. A recipe's output count matters only
                    // later, in fromRecipe.
                    built.computeIfAbsent(out.m_41720_(), k -> new ArrayList<>()).add(recipe);
                } catch (Throwable ignored) {
                    // A recipe that cannot describe itself cannot be walked either; skip it.
                }
            }
        } catch (Throwable t) {
            // Keep what was indexed and say so, rather than refusing to ever price anything at all.
            LOG.warn("[Armory] recipe index failed: {}", t.toString());
        }
        recipeIndex = built;
        LOG.info("[Armory] recipe index: {} craftable items in {} ms",
                built.size(), (System.nanoTime() - started) / 1_000_000);
        return built;
    }

    /** A refusal that could not be traced, which may clear once more recipes are known. */
    private static boolean isTransientRefusal(ItemPrice price) {
        // Matches the wording of the last refusal in refusalFor. Changing that text changes what
        // gets cached.
        return price != null && price.isRefused() && price.refusal().contains("cannot be traced");
    }

    private static double scale() {
        try {
            return VRConfig.COMMON.ARMORY_COST_SCALE.get();
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    private static int maxDepth() {
        try {
            return VRConfig.COMMON.ARMORY_MAX_RECIPE_DEPTH.get();
        } catch (Throwable ignored) {
            return 8;
        }
    }

    private static int mobDropPrice() {
        try {
            return VRConfig.COMMON.ARMORY_MOB_DROP_PRICE.get();
        } catch (Throwable ignored) {
            return 24;
        }
    }
}
