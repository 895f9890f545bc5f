package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Silnik handlu z handlarzem: stan ekranu, sprzedaz zasobow, wyplata z magazynu
 * i saldo szmaragdow handlarza.
 */
public final class MerchantTradeEngine {

    private MerchantTradeEngine() { }

    /** Pierwszy slot ekwipunku handlarza, od ktorego wolno odkladac szmaragdy. */
    private static final int FIRST_FREE_SLOT = 6;

    // -- Saldo wirtualne handlarza -------------------------------------------
    //
    // Szmaragdy, ktore nie zmiescily sie w ekwipunku handlarza, wg UUID handlarza.
    // Trzymane tylko w pamieci i doliczane do salda w countEmeralds.
    private static final HashMap<UUID, Integer> VIRTUAL_EMERALDS = new HashMap<>();

    /**
     * Saldo i wycena jednego zasobu. Pola dla leadera ({@code factionStock}, {@code reserve},
     * {@code buyCap}, {@code sellThreshold}) sa 0 bez odpowiednich uprawnien;
     * {@code editablePrice} jest -1 poza wioska gracza.
     */
    public record Row(String key, String display, int category, int unitsPerEmerald,
                      int editablePrice, int playerUnits, int factionStock, int reserve,
                      int sellEmeralds, int[] cumUnits, int buyCap, int sellThreshold,
                      boolean autoSellOn) { }

    /**
     * Pelny stan ekranu handlarza. {@code merchantEmeralds} jest -1, gdy handlarz
     * nie nalezy do wioski gracza.
     */
    public record View(boolean playerFaction, boolean leaderView, boolean stockAccess, boolean canTrade,
                       int merchantEmeralds, int merchantEmeraldFloor, int merchantEntityId,
                       String title, int category, boolean autoSellAccess, boolean autoSellMaster,
                       boolean autoTrade, List<Row> rows) { }

    // -- Widok ----------------------------------------------------------------

    /**
     * Budzet handlu handlarza: saldo ponad jego minimalne saldo. Handlarz spoza
     * wioski gracza nie ma limitu.
     */
    public static int tradeBudget(MerchantEntity m, boolean playerFaction) {
        // Integer.MAX_VALUE means the player's units and the price alone limit simulateEmeralds.
        if (!playerFaction) return Integer.MAX_VALUE;
        // If the balance is already below the floor, the budget is 0, never negative.
        return Math.max(0, countEmeralds(m) - MerchantData.emeraldFloorFor(m.m_20148_()));
    }

    public static VillageFaction factionOf(MerchantEntity m) {
        String id = FactionTargeting.factionOf(m);
        return id == null ? null : VillageFactionManager.getFaction(id);
    }

    /** Kategoria handlarza; bez zapisanego rekordu MIXED. */
    public static MerchantData.Cat categoryOf(MerchantEntity m) {
        MerchantData.Rec r = MerchantData.recordByUuid(m.m_20148_());
        // A missing record and a record without a category both count as MIXED.
        return r != null && r.cat != null ? r.cat : MerchantData.Cat.MIXED;
    }

    /** Zasoby, ktorymi handluje handlarz danej kategorii. */
    public static List<MerchantResources.Res> tradedResources(MerchantData.Cat cat) {
        // MIXED, and any other category, trades every resource.
        if (cat == MerchantData.Cat.BUILD) {
            return MerchantResources.forCategory(MerchantResources.Category.BUILD);
        }
        if (cat == MerchantData.Cat.WEAPON) {
            return MerchantResources.forCategory(MerchantResources.Category.WEAPON);
        }
        return MerchantResources.all();
    }

    /** Pelny stan ekranu handlarza dla pary (gracz, handlarz). */
    public static View buildView(ServerLevel level, ServerPlayer viewer, MerchantEntity m) {
        VillageFaction faction = factionOf(m);

        // Leader widzi zapasy tylko handlarza wlasnej wioski gracza.
        boolean playerFaction = MerchantPricing.isPlayerFaction(faction);
        boolean leaderView =
                playerFaction && faction != null && LeaderInteractionManager.isFactionLeader(viewer, faction.id);
        boolean stockAccess = leaderView && stockAccessEnabled();
        // A merchant without a faction can never trade. Otherwise only war between the viewer's
        // faction and the merchant's blocks trading.
        boolean canTrade = faction != null
                && !FactionTargeting.atWar(FactionTargeting.factionOf(viewer), faction.id);

        // Saldo handlarza i jego minimum liczy sie tylko w wiosce gracza.
        int merchantEmeralds = playerFaction ? countEmeralds(m) : -1;
        // The floor is 0 outside the player's village, which matches the unlimited budget there.
        int merchantEmeraldFloor = playerFaction ? MerchantData.emeraldFloorFor(m.m_20148_()) : 0;

        MerchantData.Cat cat = categoryOf(m);

        // Automatyczna sprzedaz: tylko dla leadera i gdy wlaczona w konfiguracji.
        boolean autoSellAccess = leaderView && VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get();
        boolean autoSellMaster = autoSellAccess && faction != null
                && MerchantData.autoSellMaster(faction.id);
        // Auto trade does not depend on leader rights. Any viewer sees the faction flag.
        boolean autoTrade = faction != null && MerchantPricing.isPlayerFaction(faction)
                && MerchantData.autoTradeEnabled(faction.id);

        int emeraldBudget = tradeBudget(m, playerFaction);

        List<Row> rows = new ArrayList<>();
        if (faction != null) {
            for (MerchantResources.Res res : tradedResources(cat)) {
                // Zasob niepotrzebny w okolicy handlarza pomijamy.
                if (!MerchantResources.isNeeded(level, m.m_20183_(), res)) continue;

                int stock = MerchantPricing.currentStock(faction, res);
                int upe = MerchantPricing.unitsPerEmerald(level, faction, res, stock);
                // Cena edytowalna tylko w wiosce gracza; inaczej -1.
                int editable = playerFaction ? MerchantData.priceFor(level, faction.id, res.key) : -1;
                int playerUnits = MerchantResources.countUnits(viewer.m_150109_(), res);

                // Ile szmaragdow gracz moze teraz uzyskac i ile jednostek kosztuja kolejne.
                int sellEmeralds = simulateEmeralds(level, faction, res, playerUnits, stock, emeraldBudget);
                // The array covers only the emeralds the player can get right now.
                int[] cumUnits = cumulativeUnits(level, faction, res, stock, sellEmeralds);

                // Dane magazynu i automatu tylko dla uprawnionych.
                int factionStock = (stockAccess || autoSellAccess) ? factionStockOf(faction, res) : 0;
                int reserve = stockAccess ? MerchantData.reserveFor(faction.id, res.key) : 0;
                int buyCap = autoSellAccess ? MerchantData.buyCapFor(faction.id, res.key) : 0;
                int sellThreshold = autoSellAccess ? MerchantData.sellThresholdFor(faction.id, res.key) : 0;
                boolean autoSellOn = autoSellAccess && MerchantData.autoSellResource(faction.id, res.key);

                rows.add(new Row(res.key, res.display, res.category.ordinal(),
                        upe, editable, playerUnits, factionStock, reserve, sellEmeralds, cumUnits,
                        buyCap, sellThreshold, autoSellOn));
            }
        }

        String title = m.m_7755_().getString();

        return new View(playerFaction, leaderView, stockAccess, canTrade, merchantEmeralds, merchantEmeraldFloor,
                m.m_19879_(), title, cat.ordinal(), autoSellAccess, autoSellMaster,
                autoTrade, rows);
    }

    /** Zapas zasobu w magazynie frakcji; 0 bez frakcji lub zasobu. */
    public static int factionStockOf(VillageFaction faction, MerchantResources.Res res) {
        if (faction == null || res == null) return 0;
        return res.isBuild()
                ? VillageMaterialStock.get(faction, res.family)
                : VillageEquipmentStock.get(faction, res.key);
    }

    // -- Wyplata z magazynu ---------------

    /** Czy konfiguracja pozwala leaderowi korzystac z magazynu. */
    public static boolean stockAccessEnabled() {
        return VRConfig.COMMON.MERCHANT_LEADER_STOCK_ACCESS.get();
    }

    /**
     * Wyplaca {@code units} zasobu z magazynu frakcji jako itemy — do ekwipunku
     * leadera, a nadmiar laduje na ziemi obok niego.
     *
     * <p>Warunki sprawdzane po stronie serwera:</p>
     * <ul>
     *   <li>handlarz nalezy do wioski gracza;</li>
     *   <li>wywolujacy to leader tej wioski;</li>
     *   <li>kategoria handlarza dopuszcza zasob.</li>
     * </ul>
     *
     * <p>Zwraca liczbe faktycznie wyplaconych jednostek.</p>
     */
    public static int withdraw(ServerLevel level, ServerPlayer player, MerchantEntity m,
                               String resKey, int units) {
        // The checks run before anything is taken, so a refused call never changes the stock.
        if (!stockAccessEnabled() || units <= 0) return 0;
        VillageFaction faction = factionOf(m);
        if (!MerchantPricing.isPlayerFaction(faction)) return 0;
        if (!LeaderInteractionManager.isFactionLeader(player, faction.id)) return 0;
        MerchantResources.Res res = MerchantResources.byKey(resKey);
        if (res == null) return 0;
        MerchantData.Cat cat = categoryOf(m);
        // These category rules match sell: a MIXED merchant accepts every resource.
        if (cat == MerchantData.Cat.BUILD && !res.isBuild()) return 0;
        if (cat == MerchantData.Cat.WEAPON && res.isBuild()) return 0;

        Item item = withdrawalItem(res);
        if (item == null) return 0;

        int taken = res.isBuild()
                ? VillageMaterialStock.take(level, faction, res.family, units)
                : VillageEquipmentStock.take(level, faction, res.key, units);
        // The stock may hold fewer units than requested. Only the units actually taken are paid
        // out and returned.
        if (taken <= 0) return 0;

        giveItems(player, item, taken);
        return taken;
    }

    /** Item wydawany za jednostke zasobu z magazynu. */
    public static Item withdrawalItem(MerchantResources.Res res) {
        if (res == null) return null;
        if (!res.isBuild()) {
            return MerchantResources.weaponItem(res.key);
        }
        switch (res.family) {
            case STONE -> { return Items.f_42594_; }
            case WOOD -> { return Items.f_42647_; }
            case SAND -> { return Items.f_41830_; }
            case WOOL -> { return Items.f_41870_; }
            default -> throw new IncompatibleClassChangeError();
        }
    }

    private static void giveItems(ServerPlayer player, Item item, int count) {
        // Items are handed out in stacks no larger than the maximum stack size. For example, 100
        // items with a limit of 64 go out as 64 and then 36.
        int max = item.m_7968_().m_41741_();
        int left = count;
        while (left > 0) {
            int n = Math.min(max, left);
            giveToPlayer(player, new ItemStack(item, n));
            left -= n;
        }
    }

    // -- Sprzedaz za szmaragdy (gracz -> magazyn) ---------------------------------

    /** Wynik sprzedazy. */
    public enum Result { OK, AT_WAR, CLOSED, NO_GOODS, NO_EMERALDS, NONE_CHOSEN, INVALID }

    /** Wynik sprzedazy z danymi do komunikatu. */
    public static final class SellOutcome {
        public final Result result;
        public final int emeralds;      // wyplacone szmaragdy (OK -> >0)
        public final int have;          // jednostki zasobu u gracza (NO_GOODS)
        public final int perEmerald;    // jednostek za szmaragd (NO_GOODS)
        public SellOutcome(Result result, int emeralds) {
            this(result, emeralds, 0, 0);
        }
        public SellOutcome(Result result, int emeralds, int have, int perEmerald) {
            this.result = result;
            this.emeralds = emeralds;
            this.have = have;
            this.perEmerald = perEmerald;
        }
    }

    /**
     * Sprzedaje zasob handlarzowi za maksymalnie {@code desiredEmeralds} szmaragdow.
     * Jednostki sa zabierane z ekwipunku gracza i trafiaja do magazynu frakcji.
     */
    public static SellOutcome sell(ServerLevel level, ServerPlayer player, MerchantEntity m,
                                   String resKey, int desiredEmeralds) {
        VillageFaction faction = factionOf(m);
        if (faction == null) return new SellOutcome(Result.INVALID, 0);
        if (desiredEmeralds <= 0) return new SellOutcome(Result.NONE_CHOSEN, 0);
        if (FactionTargeting.atWar(FactionTargeting.factionOf(player), faction.id)) {
            return new SellOutcome(Result.AT_WAR, 0);
        }

        MerchantResources.Res res = MerchantResources.byKey(resKey);
        if (res == null) return new SellOutcome(Result.INVALID, 0);

        // Handlarz nie kupuje zasobu spoza swojej kategorii.
        MerchantData.Cat cat = categoryOf(m);
        if (cat == MerchantData.Cat.BUILD && !res.isBuild()) return new SellOutcome(Result.INVALID, 0);
        if (cat == MerchantData.Cat.WEAPON && res.isBuild()) return new SellOutcome(Result.INVALID, 0);

        // Zasob niepotrzebny w okolicy — handlarz go nie kupuje.
        if (!MerchantResources.isNeeded(level, m.m_20183_(), res)) {
            return new SellOutcome(Result.CLOSED, 0);
        }

        // Tylko handlarz z wioski gracza placi z wlasnego salda.
        boolean playerFaction = MerchantPricing.isPlayerFaction(faction);
        int emeraldBudget = tradeBudget(m, playerFaction);

        int available = MerchantResources.countUnits(player.m_150109_(), res);

        int startStock = MerchantPricing.currentStock(faction, res);
        int maxEmeralds = simulateEmeralds(level, faction, res, available, startStock, emeraldBudget);
        int emeralds = Math.min(desiredEmeralds, maxEmeralds);

        // Ta sama symulacja co na ekranie.
        int consumed = unitsForEmeralds(level, faction, res, startStock, emeralds);

        // The order sets the reported reason: a closed price first, then a merchant with nothing
        // above its floor, then too few goods.
        if (emeralds <= 0) {
            int upe0 = MerchantPricing.unitsPerEmerald(level, faction, res, startStock);
            if (upe0 == -1) return new SellOutcome(Result.CLOSED, 0); // -1: handel zamkniety
            // Handlarz nie ma szmaragdow ponad swoje minimum.
            if (playerFaction && emeraldBudget <= 0) {
                return new SellOutcome(Result.NO_EMERALDS, 0);
            }
            // Gracz ma za malo jednostek na jeden szmaragd.
            return new SellOutcome(Result.NO_GOODS, 0, available, upe0);
        }

        // Units leave the player before the stock grows. The stock is credited with the removed
        // count, not the planned one.
        int removed = MerchantResources.removeUnits(player.m_150109_(), res, consumed);
        if (removed <= 0) return new SellOutcome(Result.NO_GOODS, 0);

        // Najpierw zabrane od gracza, potem dodane do magazynu.
        if (res.isBuild()) {
            VillageMaterialStock.add(level, faction, res.family, removed);
        } else {
            VillageEquipmentStock.add(level, faction, res.key, removed);
        }
        // A merchant outside the player's village has an unlimited budget and keeps no balance, so
        // nothing is deducted from it.
        if (playerFaction) {
            removeEmeralds(m, emeralds);
        }
        giveToPlayer(player, new ItemStack(Items.f_42616_, emeralds));

        return new SellOutcome(Result.OK, emeralds);
    }

    // -- Szmaragdy handlarza --------------------------------

    /** Czysci wirtualne saldo wszystkich handlarzy. */
    public static void resetVirtualEmeralds() { VIRTUAL_EMERALDS.clear(); }

    /** Laczne saldo handlarza = ekwipunek + wirtualny bufor (patrz komentarz
     *  nad {@code VIRTUAL_EMERALDS}). */
    public static int countEmeralds(MerchantEntity m) {
        Container inv = m.getInventory();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(Items.f_42616_)) n += s.m_41613_();
        }
        n += VIRTUAL_EMERALDS.getOrDefault(m.m_20148_(), 0);
        return n;
    }

    /** Zabiera handlarzowi cale saldo; zwraca, ile mial. */
    public static int removeAllEmeralds(MerchantEntity m) {
        // This reads the combined balance, so the virtual buffer is emptied as well.
        int had = countEmeralds(m);
        if (had > 0) removeEmeralds(m, had);
        return had;
    }

    // -- Symulacja sprzedazy -------------------------------

    /**
     * Ile szmaragdow mozna uzyskac za {@code available} jednostek (najwyzej
     * {@code emeraldBudget}). Kazdy kolejny szmaragd jest wyceniany przy zapasie
     * {@code startStock} powiekszonym o juz sprzedane jednostki.
     */
    public static int simulateEmeralds(ServerLevel level, VillageFaction faction,
                                       MerchantResources.Res res, int available,
                                       int startStock, int emeraldBudget) {
        int consumed = 0;
        int emeralds = 0;
        // Each pass prices the next emerald at the stock already raised by the units sold so far,
        // so the rate can change part way through. With a constant 4 units per emerald and 10
        // units available, the loop sells 2 emeralds for 8 units and the last 2 units are left.
        while (emeralds < emeraldBudget) {
            int upe = MerchantPricing.unitsPerEmerald(level, faction, res, startStock + consumed);
            // Handel zamkniety albo graczowi brakuje jednostek na kolejny szmaragd.
            if (upe == -1 || available - consumed < upe) break;
            consumed += upe;
            emeralds++;
        }
        return emeralds;
    }

    /** Liczba jednostek potrzebnych na {@code emeralds} szmaragdow. */
    public static int unitsForEmeralds(ServerLevel level, VillageFaction faction,
                                       MerchantResources.Res res, int startStock, int emeralds) {
        int consumed = 0;
        for (int i = 0; i < emeralds; i++) {
            int upe = MerchantPricing.unitsPerEmerald(level, faction, res, startStock + consumed);
            if (upe == -1) break;
            consumed += upe;
        }
        return consumed;
    }

    /**
     * {@code cum[e]} = laczna liczba jednostek za {@code e + 1} szmaragdow.
     */
    public static int[] cumulativeUnits(ServerLevel level, VillageFaction faction,
                                        MerchantResources.Res res, int startStock, int emeralds) {
        // The array length is the number of emeralds, and a negative count gives an empty array.
        // With a constant 3 units per emerald and 3 emeralds, the result is {3, 6, 9}.
        int[] cum = new int[Math.max(0, emeralds)];
        int consumed = 0;
        for (int e = 0; e < cum.length; e++) {
            int upe = MerchantPricing.unitsPerEmerald(level, faction, res, startStock + consumed);
            if (upe == -1) {
                // Filling the rest with the last total keeps the array non-decreasing and its
                // length unchanged.
                for (int j = e; j < cum.length; j++) cum[j] = consumed; // -1: reszta bez zmian
                return cum;
            }
            consumed += upe;
            cum[e] = consumed;
        }
        return cum;
    }

    /** Zabiera z salda handlarza do {@code amount} szmaragdow; zwraca zabrana liczbe. */
    public static int withdrawEmeralds(MerchantEntity m, int amount) {
        int have = countEmeralds(m);
        // A negative amount takes nothing, and an amount larger than the balance is cut down to
        // the balance.
        int take = Math.min(Math.max(0, amount), have);
        if (take > 0) removeEmeralds(m, take);
        return take;
    }


    /** Zdejmuje szmaragdy najpierw z ekwipunku, niedobor z wirtualnego bufora. */
    private static void removeEmeralds(MerchantEntity m, int amount) {
        Container inv = m.getInventory();
        int left = amount;
        // Emeralds come out of inventory stacks in slot order, from every slot including the ones
        // below FIRST_FREE_SLOT.
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_(Items.f_42616_)) {
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                // An emptied slot is replaced with the shared empty stack.
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                left -= take;
            }
        }
        inv.m_6596_();
        // The virtual buffer covers only what the inventory could not. A request larger than both
        // is not tracked any further.
        if (left > 0) {
            UUID uuid = m.m_20148_();
            int virt = VIRTUAL_EMERALDS.getOrDefault(uuid, 0);
            int take = Math.min(left, virt);
            if (take > 0) {
                int remaining = virt - take;
                // The entry is dropped at zero so the map never holds empty balances.
                if (remaining <= 0) VIRTUAL_EMERALDS.remove(uuid);
                else VIRTUAL_EMERALDS.put(uuid, remaining);
                left -= take;
            }
        }
    }

    /**
     * Odklada szmaragdy do ekwipunku handlarza od {@link #FIRST_FREE_SLOT}; co sie
     * nie zmiesci, trafia do wirtualnego bufora. Zwraca {@code amount}.
     */
    public static int depositEmeralds(MerchantEntity m, int amount) {
        Container inv = m.getInventory();
        int max = Items.f_42616_.m_7968_().m_41741_();
        int size = inv.m_6643_();
        // Pierwsze sloty ekwipunku pomijamy.
        int start = Math.min(FIRST_FREE_SLOT, Math.max(0, size - 1));
        int left = amount;
        for (int i = start; i < size && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) {
                int n = Math.min(max, left);
                inv.m_6836_(i, new ItemStack(Items.f_42616_, n));
                left -= n;
            } else if (s.m_150930_(Items.f_42616_) && s.m_41613_() < max) {
                int n = Math.min(max - s.m_41613_(), left);
                s.m_41769_(n);
                left -= n;
            }
        }
        // The change hook runs only when at least one emerald was placed in the inventory.
        if (left != amount) inv.m_6596_();
        if (left > 0) {
            // Nadwyzka ponad pojemnosc ekwipunku idzie do wirtualnego bufora.
            UUID uuid = m.m_20148_();
            // The overflow adds to any existing buffer entry. Since the buffer takes everything
            // left over, the full amount is always returned.
            VIRTUAL_EMERALDS.merge(uuid, left, Integer::sum);
        }
        return amount;
    }

    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        Inventory inv = player.m_150109_();
        // If the stack cannot be added to the inventory and is not empty, the remainder is dropped
        // at the player instead of being lost.
        if (!inv.m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }
}
