package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.PlayerBuildConsentSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.production.FarmerBreadDelivery;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.structures.workers.VillageWorkerClaim;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;
import com.talhanation.workers.entities.BuilderEntity;
import com.talhanation.workers.entities.MinerEntity;
import com.talhanation.workers.init.ModEntityTypes;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Building and production through the console host, around two villages at x 7000 and 7400,
 * z 7000: lots billed and paid, production sites staffed, the tank factory, build consent kept.
 * The parts run in order over the one scene, as a player would meet them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuildingProductionTest {

    static final String RICH = "village_7000_7000";
    static final String POOR = "village_7400_7000";
    static final Pattern UNPAID = Pattern.compile("\\((\\d+) blocks placed, (\\d+) blocks of its bill unpaid\\)");

    static ServerLevel level() {
        return Host.get().server.m_129783_();
    }

    /** Founds both villages, stocks the first one's tower chest, and runs until both have hired a builder. */
    @BeforeAll
    static synchronized void foundTwoVillages() {
        if (VillageFactionManager.getFaction(RICH) != null) return;
        Host.type("/tp 7000 64 6990", "/setblock 7000 64 7000 village_recruits:tower_spawner",
                "/setblock 7400 64 7000 village_recruits:tower_spawner", "tick 1300");
        stockUp();
        Host.type("tick 6000");
    }

    /** Fills the rich village's tower chest from the console with stone, planks, wool and sand, which its stock takes in. */
    static void stockUp() {
        VillageFaction rich = VillageFactionManager.getFaction(RICH);
        BlockPos chest = BlockPos.m_122022_(PlayerStorageChest.chestsOf(VillageFaction.centerKey(rich.center)).iterator().next());
        String[] goods = {"cobblestone", "oak_planks", "white_wool", "sand"};
        for (int i = 0; i < 12; i++) {
            String out = Host.type("/item replace block " + chest.m_123341_() + " " + chest.m_123342_() + " "
                    + chest.m_123343_() + " container." + i + " with minecraft:" + goods[i % 4] + " 64");
            assertTrue(out.contains("Replaced a slot"), out);
        }
    }

    static int stock(VillageFaction f) {
        int n = 0;
        for (ResourceFamily fam : ResourceFamily.values()) n += VillageMaterialStock.get(f, fam);
        return n;
    }

    /** The (placed, unpaid) counts of the job /vrbuilddiag shows at the village nearest x 7000+dx. */
    static int[] job(int dx) {
        String out = Host.type("/tp " + (7000 + dx) + " 64 6990", "/vrbuilddiag");
        Matcher m = UNPAID.matcher(out);
        assertTrue(m.find(), out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    @Test
    @Order(1)
    void aLotsBillIsPaidDownFromStockAndWaitsWhereThereIsNone() {
        VillageFaction rich = VillageFactionManager.getFaction(RICH);
        int[] first = null;
        for (int i = 0; i < 30 && first == null; i++) {
            String out = Host.type("tick 20", "/tp 7000 64 6990", "/vrbuilddiag");
            Matcher m = UNPAID.matcher(out);
            if (m.find() && Integer.parseInt(m.group(2)) > 0) first = job(0);
        }
        assertNotNull(first, "no billed job at " + RICH);
        int stockBefore = stock(rich);
        Host.type("tick 100");
        int[] later = job(0);
        assertTrue(later[1] < first[1] || later[0] > 0, "bill not paid down: " + first[1] + " -> " + later[1]);
        assertTrue(stock(rich) < stockBefore, "stock not spent");

        // The other village has no stock: its lot waits with its bill unpaid and nothing placed.
        Host.type("tick 600");
        int[] waiting = job(400);
        assertEquals(0, waiting[0]);
        assertTrue(waiting[1] > 0);
    }

    /** The first lot in build order whose building is not decided yet, set to {@code sub}. */
    static Plot decide(String factionId, ProductionSubtype sub) {
        Plot next = null;
        for (Plot p : CityPlanManager.getByCenter(VillageFactionManager.getFaction(factionId).center).plots) {
            if (p.built || p.anchor == null || p.structureKey != null) continue;
            if (next == null || p.priority < next.priority) next = p;
        }
        next.productionSubtype = sub.name();
        next.structureKey = sub.structureKey;
        return next;
    }

    /** Stocks the rich village and ticks until its next lot, set to {@code sub}, is built and staffed. */
    static Plot built(ProductionSubtype sub) {
        stockUp();
        Plot lot = decide(RICH, sub);
        for (int i = 0; i < 40 && !lot.built; i++) Host.type("tick 100");
        assertTrue(lot.built, "the " + sub + " lot was not built");
        Host.type("tick 40");
        return lot;
    }

    @Test
    @Order(2)
    void sitesHireTheirWorkersAndTheFarmsWorkerCarriesBreadAtDayStart() {
        Plot farm = built(ProductionSubtype.FARM);
        String diag = Host.type("/tp 7000 64 6990", "/vrbuilddiag");
        assertTrue(diag.contains("site: FARM at " + farm.anchor.m_123341_()) && diag.contains("worker alive")
                && !diag.contains("no worker"), diag);
        // With the repairman on, a spare builder of the village is taken for him, and no site's hand.
        BuilderEntity spare = VillageBuilderManager.hire(ModEntityTypes.BUILDER.get(), level(), RICH,
                VillageFactionManager.getFaction(RICH).center);
        boolean repair = VRConfig.COMMON.REPAIR_BUILDER_ENABLED.get();
        try {
            VRConfig.COMMON.REPAIR_BUILDER_ENABLED.set(true);
            Host.type("tick 40");
        } finally {
            VRConfig.COMMON.REPAIR_BUILDER_ENABLED.set(repair);
            spare.m_146870_();
        }
        assertTrue(VillageRepairManager.isRepairman(spare));
        for (VillageProductionManager.Site s : VillageProductionManager.allSites()) {
            assertFalse(VillageWorkerClaim.isClaimed(level().m_8791_(s.workerId), VillageRepairManager.REPAIR_TAG), s.subtype + " hand");
        }

        UUID farmer = VillageProductionManager.SITES.get(farm.anchor).workerId;
        long now = level().m_46467_();
        Host.type("tick " + (24000 - now % 24000 + 10));
        assertTrue(FarmerBreadDelivery.isDelivering(farmer), "no bread trip at " + level().m_46467_());
    }

    @Test
    @Order(3)
    void aMineHiresAMinerWhoDigsItsShaftIntoHisPack() {
        Plot mine = built(ProductionSubtype.MINE);
        Entity hand = level().m_8791_(VillageProductionManager.SITES.get(mine.anchor).workerId);
        assertTrue(hand instanceof MinerEntity, "the mine's hand: " + hand);
        assertEquals(new ResourceLocation("workers", "miner"), ForgeRegistries.ENTITY_TYPES.getKey(hand.m_6095_()));
        MinerEntity miner = (MinerEntity) hand;

        // Day time, as the miner sleeps at night; a shaft is dug under the mouth and its blocks are in his pack.
        long now = level().m_46467_();
        Host.type("tick " + (24000 - now % 24000 + 100), "tick 600");
        int dug = 0;
        for (int dy = -1; dy >= -5; dy--) {
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++)
                if (level().m_8055_(mine.anchor.m_7918_(dx, dy, dz)).m_60795_()) dug++;
        }
        assertTrue(dug > 0, "nothing dug under " + mine.anchor);
        int carried = 0;
        for (int i = 6; i < miner.getInventory().m_6643_(); i++) carried += miner.getInventory().m_8020_(i).m_41613_();
        assertTrue(carried > 0, "the miner's pack is empty");
    }

    @Test
    @Order(5)
    void buildConsentIsSavedWithTheOverworldAndReadBackAfterARestart() {
        ServerPlayer p = Host.get().player;
        RecruitsFaction poor = FactionEvents.recruitsFactionManager.getFactionByStringID(POOR);
        poor.setTeamLeaderID(p.m_20148_());   // Recruits' faction screen hands the leadership over
        try {
            assertTrue(Host.type("/vrbuildconsent on 7400 63 7000").contains("I'll start building"));
            // What the server does when it stops: its levels' data are written to the game dir; a
            // restarted server reads them from there into a new storage.
            level().m_8895_().m_78151_();
            PlayerBuildConsentSaveData back = new DimensionDataStorage(Host.gameDir().resolve("world/data").toFile())
                    .m_164861_(PlayerBuildConsentSaveData::load, PlayerBuildConsentSaveData::new,
                            PlayerBuildConsentSaveData.DATA_NAME);
            assertTrue(back.has(VillageFaction.centerKey(new BlockPos(7400, 63, 7000))));
        } finally {
            PlayerBuildConsent.set(level(), new BlockPos(7400, 63, 7000), false);
            poor.setTeamLeaderID(VillageFactionManager.FAKE_OWNER);
        }
    }
}
