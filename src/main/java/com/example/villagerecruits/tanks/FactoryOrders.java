package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * The crew foreman: when a tank factory has a hired crew, it tops up the magazine's iron, gold
 * and gunpowder by spending the faction's loaded emeralds, refunding emeralds for anything that
 * could not be delivered.
 */
public final class FactoryOrders {
    private FactoryOrders() {}

    /** Last order the foreman placed per faction, for the status line. */
    private static final Map<String, String> LAST = new ConcurrentHashMap<>();

    public static String lastOrder(String factionId) { return factionId == null ? null : LAST.get(factionId); }
    public static void reset() { LAST.clear(); }

    public static void tick(ServerLevel level, VillageProductionManager.Site site, VillageFaction faction) {
        if (level == null || faction == null || site == null) return;
        if (site.subtype != ProductionSubtype.TANK_FACTORY) return;
        if (!VRConfig.COMMON.FOREMAN_ORDERS_ENABLED.get()) return;
        if (!TankFactoryCrew.hired(site, 0)) return; // nobody on the clock to place orders
        // Target stock of each material, from the tank cost and ammo batch settings.
        Map<Item, Integer> want = new LinkedHashMap<>();
        need(want, Items.f_42416_,
                Math.max(VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get(), VRConfig.COMMON.TANK_COST_IRON.get()));
        need(want, Items.f_42417_, VRConfig.COMMON.TANK_COST_GOLD.get());
        need(want, Items.f_42403_, VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get());

        // Budget is read once; later purchases reduce it locally.
        int budget = VillageMerchantManager.loadedSpendableEmeralds(level, faction);
        if (budget <= 0) return;
        for (Map.Entry<Item, Integer> e : want.entrySet()) {
            Item item = e.getKey();
            int target = e.getValue();
            if (target <= 0) continue;
            int have = TankMagazine.stocked(level, faction, item);
            int shortfall = target - have;
            if (shortfall <= 0) continue;
            int price = priceOf(item);
            if (price <= 0) continue;
            // Rounds up: a shortfall of 5 iron at 2 per emerald needs 3 emeralds and buys 6.
            int emeralds = Math.min(budget, (shortfall + price - 1) / price);
            if (emeralds <= 0) continue;
            // The withdrawal may pay less than asked, so later steps use paid, not emeralds.
            int paid = VillageMerchantManager.withdrawLoadedEmeralds(level, faction, emeralds);
            if (paid <= 0) continue;
            budget -= paid;
            // Units bought for the emeralds actually paid.
            int units = paid * price;
            int delivered = deliver(level, faction, item, units);
            // Refund the emeralds for whole batches of units that couldn't be delivered.
            if (delivered < units) {
                // Only whole emeralds come back: 5 undelivered iron at 2 per emerald refunds 2,
                // and the odd unit is not refunded.
                int unusedEmeralds = (units - delivered) / price;
                // The refund is credited as tax to the site's center key, not to the loaded
                // emeralds it came from.
                if (unusedEmeralds > 0) VillageMerchantManager.creditTax(level,
                    VillageFaction.centerKey(site.center),
                    unusedEmeralds);
            }
            // Only the last item delivered this tick stays for the status line.
            if (delivered > 0) LAST.put(faction.id, delivered + " " + name(item) + " for " + paid + " emeralds");
        }
    }

    private static void need(Map<Item, Integer> want,
            Item item, int amount) {
        // A non-positive amount leaves the item out, so it is never ordered.
        if (amount > 0) want.put(item, amount);
    }

    /** Units of each item bought per emerald. */
    private static int priceOf(Item item) {
        if (item == Items.f_42417_) return 1;
        if (item == Items.f_42416_) return 2;
        // Gunpowder falls here, at 4 units per emerald.
        return 4; // everything else
    }

    /** Place {@code units} of {@code item} into the faction's tank magazine. Returns the amount delivered. */
    private static int deliver(ServerLevel level, VillageFaction faction, Item item, int units) {
        return TankMagazine.deliverMaterial(level, faction, item, units);
    }

    private static String name(Item item) {
        if (item == Items.f_42416_) return "iron";
        if (item == Items.f_42417_) return "gold";
        if (item == Items.f_42403_) return "gunpowder";
        return item.toString();
    }
}
