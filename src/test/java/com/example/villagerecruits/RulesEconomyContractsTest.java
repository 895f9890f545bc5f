/*
 * Pins numeric rules of the material stock, merchant pricing and trading, population growth,
 * reputation and contracts by calling the mod's static APIs directly with chosen numbers. Most
 * tests use a player faction under the ID constant; some give it a merchant at CENTER through
 * market(), which also snapshots the player's inventory. After each test, undo() clears the
 * per-faction merchant maps and calls forgetFaction for ID. When a merchant was made, undo() also
 * empties and removes it, removes its team and centre record, drops the faction and restores the
 * inventory. level() loads the saved data on every call, because a first load resets the managers'
 * in-memory maps and would otherwise wipe what a test had set up.
 */
package com.example.villagerecruits;

import static com.example.villagerecruits.contracts.ContractGenerator.generate;
import static com.example.villagerecruits.contracts.ContractType.*;
import static com.example.villagerecruits.contracts.FactionReputation.*;
import static com.example.villagerecruits.contracts.RepReason.*;
import static com.example.villagerecruits.economy.PopulationCap.effectiveCap;
import static com.example.villagerecruits.economy.VillagePopulationLedger.*;
import static com.example.villagerecruits.economy.merchant.MerchantPricing.*;
import static com.example.villagerecruits.economy.merchant.MerchantTradeEngine.*;
import static com.example.villagerecruits.economy.merchant.MerchantData.*;
import static com.example.villagerecruits.faction.VillageFactionManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.*;
import com.example.villagerecruits.data.*;
import com.example.villagerecruits.economy.materials.*;
import com.example.villagerecruits.economy.merchant.*;
import com.example.villagerecruits.economy.merchant.MerchantTradeEngine.Result;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.technology.Technology;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.*;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pins the material, merchant and population rules and the contracts' standing, pay and board rules. */
class RulesEconomyContractsTest {

    /**
     * ID lacks the village_ prefix and AI has it; the tests treat the first as a player faction
     * and the second as an AI one, and the buyer test shows the two priced differently.
     */
    static final String ID = "vrrules_6200", AI = "village_6300_6300";  // player, AI
    static final BlockPos CENTER = new BlockPos(6200, 64, 6200);
    static final MerchantResources.Res WOOD = MerchantResources.byKey("WOOD"), LEATHER = MerchantResources.byKey("leather");
    static final ResourceFamily W = ResourceFamily.WOOD;

    /**
     * Set by market(); null tells undo() that there is no merchant, team or centre to remove.
     */
    private MerchantEntity m;
    /**
     * Snapshot of the player's slots taken by market(); selling takes items from the player, so
     * undo() writes the slots back one by one.
     */
    private final List<ItemStack> inventory = new ArrayList<>();

    /** The overworld, its saved data loaded first (a first load resets the managers' maps). */
    static ServerLevel level() {
        ServerLevel level = Host.get().server.m_129783_();
        MerchantSaveData.get(level);
        ContractSaveData.get(level);
        VillageFactionSaveData.get(level);
        return level;
    }

    static void drop(String id) { synchronized (FACTION_LOCK) { FACTIONS.remove(id); } }

    /** Faction ID at CENTER with a merchant of category cat on its team, recorded there. */
    private VillageFaction market(Cat cat) {
        ServerLevel level = level();
        var inv = Host.get().player.m_150109_();
        // Records every slot of the player's inventory before the test changes it.
        for (int i = 0; i < inv.m_6643_(); i++) inventory.add(inv.m_8020_(i).m_41777_());
        Host.type("/tp 6200 64 6205");
        VillageFaction f = getOrCreate(ID);
        // The centre is set on the faction so pricing and contract code find it at CENTER.
        f.center = CENTER;
        m = (MerchantEntity) PlayerEventsTest.summoned(Host.type("/summon workers:merchant 6200 64 6202"));
        level.m_6188_().m_6546_(m.m_6302_(), level.m_6188_().m_83492_(ID));
        // Registers the merchant in the centre's record list under the given category, with 0 as
        // the record's last field.
        records(VillageFaction.centerKey(CENTER)).add(new Rec(m.m_20148_(), cat, 0L));
        return f;
    }

    @AfterEach
    void undo() {
        // Removes ID from every per-faction merchant setting map, including the auto-sell ones,
        // whether or not the test set them.
        for (Map<?, ?> map : List.of(PRICES, RESERVES, BUY_CAP, SELL_THRESHOLD, AUTOSELL_RES)) map.remove(ID);
        AUTOSELL_MASTER.remove(ID);
        forgetFaction(null, ID);
        if (m == null) return;
        // The merchant's emeralds are removed before the merchant is discarded.
        removeAllEmeralds(m);
        m.m_146870_();
        level().m_6188_().m_83475_(level().m_6188_().m_83489_(ID));
        removeCenter(level(), VillageFaction.centerKey(CENTER));
        drop(ID);
        // Writes the saved stacks back slot by slot.
        for (int i = 0; i < inventory.size(); i++) Host.get().player.m_150109_().m_6836_(i, inventory.get(i));
    }

    @Test
    void familyKeysParseAndABillKeepsEveryFieldThroughItsTag() {
        // Parsing trims the text and ignores case: " wood " gives WOOD.
        assertEquals(W, ResourceFamily.parse(" wood "));
        FamilyBill a = new FamilyBill(), b = new FamilyBill();
        a.add(W, 3);
        a.freeBlocks = 20;
        b.add(W, 2);
        b.add(ResourceFamily.SAND, -4);
        b.addOre("minecraft:diamond", 1);
        b.freeBlocks = 5;
        // Merging b into a sums per family (3 + 2 wood, -4 sand), the ore counts and the free
        // blocks (20 + 5). The 2.5 those 25 blocks cost rounds up to 3.
        a.add(b);
        assertEquals(3, a.freeMoneyCost());  // 25 blocks at 0.1, rounded
        CompoundTag tag = new CompoundTag();
        a.saveTo(tag);
        FamilyBill back = FamilyBill.loadFrom(tag);
        // After the tag round trip only WOOD 5 remains in units, so the -4 sand entry is not kept.
        // The diamond count and the 25 free blocks survive.
        assertEquals(List.of(Map.of(W, 5), 1, 25), List.of(back.units, back.getOre("minecraft:diamond"), back.freeBlocks));
    }

    @Test
    void stockSpendsOnlyWhatIsNotReservedAndCreditsStopAtTheCap() {
        VillageFaction f = new VillageFaction(ID);
        f.materials.put(W, 100);
        setReserve(null, ID, "WOOD", 30);
        FamilyBill bill = new FamilyBill();
        bill.add(W, 71);
        bill.add(ResourceFamily.STONE, 5);
        // With 100 wood and 30 reserved, 70 can be spent, so a bill for 71 wood and 5 stone lacks
        // 1 wood and all 5 stone, and spend refuses.
        assertEquals(Map.of(W, 1, ResourceFamily.STONE, 5), VillageMaterialStock.shortfall(f, bill));
        assertFalse(VillageMaterialStock.spend(null, f, bill));
        // Asking for 500 of 100 returns the 100 there are and leaves 0.
        assertEquals(100, VillageMaterialStock.take(null, f, W, 500));  // take ignores the reserve
        VillageMaterialStock.add(null, f, W, 600);
        // Adding 600 to an empty stock stops at the cap of 512.
        assertEquals(512, VillageMaterialStock.get(f, W));
        // Imports pass the cap; a deposit found in storage then adds nothing, and takes nothing away.
        VillageMaterialStock.creditImport(null, f, W, 100);
        VillageMaterialStock.addPhysical(null, f, W, 10);
        // 512 plus the 100 imported is 612, and the 10 found in storage changes nothing.
        assertEquals(612, VillageMaterialStock.get(f, W));
        f.techLevels.put(Technology.CAPACITY, 2);  // +25% a level
        // Two CAPACITY levels at 25% each give 512 * 1.5 = 768.
        assertEquals(768, VillageMaterialStock.capFor(null, f));
    }

    @Test
    void buyersPayByNeedOrByTheirPriceAndCloseAtTheirCaps() {
        VillageFaction ai = new VillageFaction("village_rules"), mine = new VillageFaction(ID);
        // An AI buyer's rate rises from 16 units per emerald at empty stock to 64 at 448, four
        // times as many, which matches the 0.25 floor. At the 512 cap both the AI and the player
        // buyer close.
        assertEquals(16, unitsPerEmerald(null, ai, WOOD, 0));
        assertEquals(64, unitsPerEmerald(null, ai, WOOD, 448));  // need floored at 0.25
        assertEquals(CLOSED, unitsPerEmerald(null, ai, WOOD, 512));
        assertEquals(CLOSED, unitsPerEmerald(null, mine, WOOD, 512));
        // A player faction with no price set pays 8 units per emerald just below the cap.
        assertEquals(8, unitsPerEmerald(null, mine, WOOD, 511));
        setBuyCap(null, ID, "leather", 20);
        assertEquals(3, simulateEmeralds(null, mine, LEATHER, 100, 0, 10));
        // Each emerald buys 8 leather. The third emerald starts below the cap of 20 and is granted
        // whole, reaching 24, while a fourth adds nothing.
        assertArrayEquals(new int[] {8, 16, 24, 24}, cumulativeUnits(null, mine, LEATHER, 0, 4));
        // A negative price closes buying altogether.
        setPrice(null, ID, "leather", -5);
        assertEquals(CLOSED, unitsPerEmerald(null, mine, LEATHER, 0));
    }

    @Test
    void aMerchantPaysOnlyAboveItsFloorAndTheFactionPaysContractsWhole() {
        VillageFaction f = market(Cat.MIXED);
        ServerLevel l = level();
        ServerPlayer p = Host.get().player;
        depositEmeralds(m, 3);
        setEmeraldFloor(l, m.m_20148_(), 2);
        Host.type("/give minecraft:leather 20");
        // The merchant holds 3 emeralds over a floor of 2, so it pays 1 emerald, and 8 leather,
        // one emerald's worth, enter the faction's stock.
        var out = sell(l, p, m, "leather", 2);
        assertEquals(List.of(Result.OK, 1, 8), List.of(out.result, out.emeralds, VillageEquipmentStock.get(f, "leather")));
        // The merchant is now at its floor, so a further sale finds no emeralds to pay.
        assertEquals(Result.NO_EMERALDS, sell(l, p, m, "leather", 1).result);
        setEmeraldFloor(l, m.m_20148_(), 0);
        assertEquals(1, sell(l, p, m, "leather", 5).emeralds);  // 12 units buy one
        // 20 - 8 - 8 = 4 leather are left, fewer than the 8 one emerald needs, so the sale fails
        // with NO_GOODS.
        out = sell(l, p, m, "leather", 1);
        assertEquals(List.of(Result.NO_GOODS, 4, 8), List.of(out.result, out.have, out.perEmerald));
        depositEmeralds(m, 9);  // 10 in all
        setEmeraldFloor(l, m.m_20148_(), 4);
        // The budget is the 10 held minus the floor of 4.
        assertEquals(6, ContractPay.budget(l, ID));
        // A payment of 7 exceeds the budget and takes nothing, so all 10 remain; 6 is then paid
        // whole, down to the floor.
        assertFalse(ContractPay.take(l, ID, 7));
        assertEquals(10, countEmeralds(m));
        assertTrue(ContractPay.take(l, ID, 6));
        assertEquals(4, countEmeralds(m));
    }

    @Test
    void autoSellKeepsTheHigherOfThresholdAndReserve() {
        VillageFaction f = market(Cat.BUILD);
        ServerLevel l = level();
        boolean global = VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_ENABLED.get();
        // Global trade is switched off, so only local bids count; the old setting is restored in
        // finally.
        VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_ENABLED.set(false);
        getOrCreate("vrrules_6250").center = new BlockPos(6250, 64, 6250);  // near, bids nothing
        try {
            setAutoSellMaster(l, ID, true);
            setAutoSellResource(l, ID, "WOOD", true);
            // The faction keeps max(threshold 40, reserve 30) = 40 of its 50, so only 10 are
            // offered.
            f.materials.put(W, 50);
            setSellThreshold(l, ID, "WOOD", 40);
            setReserve(l, ID, "WOOD", 30);
            MerchantAutoSell.tick(l);  // 10 over: less than a world emerald
            assertEquals(50, VillageMaterialStock.get(f, W));
            // Now it keeps max(20, 40) = 40 of 56, so 16 go, the stock drops to 40, and the
            // merchant gains one emerald.
            f.materials.put(W, 56);
            setSellThreshold(l, ID, "WOOD", 20);
            setReserve(l, ID, "WOOD", 40);
            MerchantAutoSell.tick(l);  // 16 over: one emerald, 16 units at half price
            assertEquals(40, VillageMaterialStock.get(f, W));
            assertEquals(1, countEmeralds(m));
        } finally {
            VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_ENABLED.set(global);
            drop("vrrules_6250");
        }
    }

    @Test
    void aCentreGrowsUnderItsCapForFoodAndDraftsWhatItHas() {
        VillageFaction f = market(Cat.MIXED);
        ServerLevel l = level();
        // With no bed ledger and no centre cap the cap is unbounded. Three beds set it to 3, and a
        // centre cap of 2 lowers it to 2, so the smaller limit wins.
        assertEquals(Integer.MAX_VALUE, effectiveCap(f, CENTER));
        f.setBedLedger(CENTER, 3);
        assertEquals(3, effectiveCap(f, CENTER));
        f.setCenterCap(CENTER, 2);
        assertEquals(2, effectiveCap(f, CENTER));
        f.setLedgerPop(CENTER, 1);
        f.oreCounts.putAll(Map.of("food_grain", 2, "food_meat", 1));
        assertFalse(growOffline(l, f, CENTER));  // 4 food: 2 grain + 1 meat is short
        assertEquals(2, VillageEquipmentStock.get(f, "food_grain"));
        // With 6 meat, growth succeeds: population goes from 1 to 2, eating both grain and 2 meat,
        // 4 food in all.
        f.oreCounts.put("food_meat", 6);
        assertTrue(growOffline(l, f, CENTER));
        assertEquals(List.of(2, 0, 4), List.of(f.getLedgerPop(CENTER), f.oreCounts.get("food_grain"), f.oreCounts.get("food_meat")));
        assertFalse(growOffline(l, f, CENTER));  // at the cap
        // Asked for 5, the draft takes only the 2 the centre has, moving them from population to
        // pending recruits.
        assertEquals(2, draftOffline(l, f, CENTER, 5));
        assertEquals(List.of(0, 2), List.of(f.getLedgerPop(CENTER), f.getPendingRecruits(CENTER)));
    }

    @Test
    void standingTiersClampsSpendsAndGuards() {
        int[] edges = {-50, -49, -10, -9, 19, 20, 49, 50, 79, 80};
        // Index (i + 1) / 2 puts -50 in tier 0, -49 and -10 in tier 1, and so on up to 80 in tier
        // 5, pinning each adjacent pair as a tier edge.
        for (int i = 0; i < edges.length; i++) assertEquals(ReputationTier.values()[(i + 1) / 2], ReputationTier.of(edges[i]));
        UUID u = UUID.randomUUID();
        set(null, u, ID, 95);
        // 95 plus 10 clamps at 100.
        assertEquals(100, add(null, u, ID, 10, CONTRACT_DONE));
        set(null, u, ID, 5);
        // A spend larger than the balance fails and changes nothing, so all 5 can still be spent,
        // leaving 0.
        assertFalse(spend(null, u, ID, 6));
        assertTrue(spend(null, u, ID, 5));
        assertEquals(0, get(u, ID));
        // Joining is allowed from -9 up and refused at -10. The bar starts at -30, so -29 is
        // neither barred nor allowed to join.
        int[][] guards = {{-10, 0, 0}, {-9, 1, 0}, {-30, 0, 1}, {-29, 0, 0}};  // rep, may join, barred
        for (int[] g : guards) {
            set(null, u, ID, g[0]);
            assertEquals(List.of(g[1] == 1, g[2] == 1), List.of(mayJoin(u, ID), isBarred(u, ID)));
        }
    }

    @Test
    void aContractCountsToItsGoalAndSurvivesItsTag() {
        // With a goal of 4, progress 3 gives 0.75 and is not complete; progress 6 passes the goal
        // and the fraction stops at 1.
        Contract c = new Contract(UUID.randomUUID(), CULL_MOBS, ID, 7L, null, null, 4, 9, 6, 100L);
        c.progress = 3;
        assertEquals(List.of(0.75f, false), List.of(c.fraction(), c.isComplete()));
        c.progress = 6;
        assertEquals(List.of(1f, true), List.of(c.fraction(), c.isComplete()));
        Contract h = new Contract(UUID.randomUUID(), HUNT, ID, 7L, "t", "r", 0, 20, 25, 500L);
        h.takenBy = UUID.randomUUID();
        h.targetPlayer = UUID.randomUUID();
        h.targetPlayerName = "Outlaw";
        h.progress = 1;
        h.deadline = 900L;
        h.counter = 2;
        Contract k = Contract.load(h.save());
        // The HUNT contract was built with goal 0 but is read back with goal 1; every other field
        // returns as it was set.
        assertEquals(List.of(7L, "t", "r", 1, 20, 25, 500L, h.takenBy, h.targetPlayer, "Outlaw", 1, 900L, 2),
                List.of(k.centerKey, k.targetFactionId, k.resKey, k.goal, k.rewardEmeralds, k.rewardRep,
                        k.offerExpiresAt, k.takenBy, k.targetPlayer, k.targetPlayerName, k.progress, k.deadline, k.counter));
        // A saved tag whose Faction entry is blanked loads as null rather than as a contract.
        CompoundTag bad = h.save();
        bad.m_128359_("Faction", "");
        assertNull(Contract.load(bad));
    }

    @Test
    void theBoardPostsWorkByNeedAndABountyAtTheThreshold() {
        ServerLevel level = level();
        var s = new VillageSituation("vrrules_gen", CENTER, 99L, true, true, 40, List.of("x"), List.of("WOOD"));
        List<Contract> all = generate(level, s, Set.of(), 10);
        // This situation with ten slots yields five contracts in this order. BREAK_SIEGE pays 8
        // emeralds per unit of its goal and 20 standing, and NIGHT_WATCH pays 20 emeralds and 8
        // standing.
        assertEquals(List.of(BREAK_SIEGE, BOUNTY, CULL_MOBS, NIGHT_WATCH, SUPPLY_RUN), all.stream().map(c -> c.type).toList());
        assertEquals(List.of(8 * all.get(0).goal, 20, 20, 8), List.of(all.get(0).rewardEmeralds, all.get(0).rewardRep,
                all.get(3).rewardEmeralds, all.get(3).rewardRep));  // emeralds by quantity, standing flat
        // Excluding BOUNTY and allowing 2 keeps the first two of the rest.
        assertEquals(List.of(BREAK_SIEGE, CULL_MOBS), generate(level, s, EnumSet.of(BOUNTY), 2).stream().map(c -> c.type).toList());
        // With the second flag off, 19, and both lists empty, nothing is generated.
        s = new VillageSituation("vrrules_gen", CENTER, 99L, true, false, 19, List.of(), List.of());
        assertTrue(generate(level, s, Set.of(), 10).isEmpty());

        // Gives the AI faction a centre at 6300 64 6300 and takes that centre's key for the board.
        long key = VillageFaction.centerKey(getOrCreate(AI).center = new BlockPos(6300, 64, 6300));
        UUID u = Host.get().player.m_20148_();
        try {
            // Standing of -49 posts nothing.
            add(level, u, AI, -49, ADMIN);
            assertTrue(ContractData.board(key).isEmpty());
            // Adding -1 reaches -50 and another -10 reaches -60, yet the board holds a single HUNT
            // on this player, paying 20 emeralds and 20 standing.
            add(level, u, AI, -1, ADMIN);
            add(level, u, AI, -10, ADMIN);
            assertEquals(1, ContractData.board(key).size());  // one per player and board
            Contract b = ContractData.board(key).get(0);
            assertEquals(List.of(HUNT, u, 20, 20), List.of(b.type, b.targetPlayer, b.rewardEmeralds, b.rewardRep));
        } finally {
            // Clears the board, then forgets and drops the AI faction so later runs start without
            // it.
            ContractData.board(key).clear();
            forgetFaction(level, AI);
            drop(AI);
        }
    }
}
