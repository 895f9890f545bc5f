package com.example.villagerecruits.events;

import com.example.villagerecruits.VillageRecruits;
import com.example.villagerecruits.announce.VillageAreaAnnouncer;
import com.example.villagerecruits.announce.VillageEnemyAlert;
import com.example.villagerecruits.armory.VillageAutoArmory;
import com.example.villagerecruits.assessment.FactionAssessmentManager;
import com.example.villagerecruits.battles.BattleData;
import com.example.villagerecruits.claim.StuckSiegeRescue;
import com.example.villagerecruits.contracts.BountyManager;
import com.example.villagerecruits.contracts.NobleContractEvents;
import com.example.villagerecruits.contracts.NobleFallbackSpawner;
import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.economy.VillageConscriptionManager;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.merchant.MerchantGlobalTrade;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.faction.PhantomCenterHeal;
import com.example.villagerecruits.faction.ShieldBannerPainter;
import com.example.villagerecruits.faction.VillageJoinHint;
import com.example.villagerecruits.firearms.BulletLineOfSight;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.rally.RecruitRallyManager;
import com.example.villagerecruits.structures.DoorwayClearance;
import com.example.villagerecruits.structures.RoadGround;
import com.example.villagerecruits.structures.RoadTaskAsync;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.repair.StructureUncover;
import com.example.villagerecruits.tanks.FactoryEvacuation;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.FactoryOrders;
import com.example.villagerecruits.tanks.FactorySign;
import com.example.villagerecruits.tanks.FactoryWatch;
import com.example.villagerecruits.tanks.TankRamGuard;
import com.example.villagerecruits.tanks.TankStock;
import com.example.villagerecruits.technology.BattleMedics;
import com.example.villagerecruits.technology.ResearchRequests;
import com.example.villagerecruits.technology.VillageAutoResearch;
import com.example.villagerecruits.technology.VillageResearchSteward;
import com.example.villagerecruits.util.RecruitCombatActivity;
import com.example.villagerecruits.util.SpawnFailureLog;
import com.example.villagerecruits.util.StorageBlocks;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.world.VillageFoundingNudge;

import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drops the mod's in-memory state when the server stops, so that the next world opened in the
 * same game starts clean instead of keeping the last world's villages, battles and fog.
 *
 * <p>It runs on the stopped event, after the worlds are saved: several of these maps are what
 * the saved data writes, so clearing them while the server is still stopping would save them
 * empty. State that its saved data resets when it loads (contracts, convoys, merchants, fog,
 * intel, city plans) is left to that load; the map screen's session is the client's.</p>
 */
@Mod.EventBusSubscriber(modid = VillageRecruits.MOD_ID)
public final class ServerStopReset {
    private ServerStopReset() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        VillageAreaAnnouncer.reset();
        VillageEnemyAlert.reset();
        VillageAutoArmory.reset();
        FactionAssessmentManager.reset();
        BattleData.reset();
        StuckSiegeRescue.reset();
        BountyManager.reset();
        NobleContractEvents.reset();
        NobleFallbackSpawner.reset();
        CommanderSaveData.reset();
        VillageConscriptionManager.reset();
        VillagePopulationLedger.reset();
        MerchantGlobalTrade.reset();
        MerchantPricing.reset();
        MobSpawnProtection.reset();
        VillageLeaderHints.reset();
        WorkerCombatEvacuation.reset();
        PhantomCenterHeal.reset();
        ShieldBannerPainter.reset();
        VillageJoinHint.reset();
        BulletLineOfSight.reset();
        FogManager.reset();
        RecruitRallyManager.reset();
        DoorwayClearance.reset();
        RoadGround.reset();
        RoadTaskAsync.reset();
        TowerFootprint.reset();
        StructureUncover.reset();
        FactoryEvacuation.reset();
        FactoryGuards.reset();
        FactoryOrders.reset();
        FactorySign.reset();
        FactoryWatch.reset();
        TankRamGuard.reset();
        TankStock.reset();
        BattleMedics.reset();
        ResearchRequests.reset();
        VillageAutoResearch.reset();
        VillageResearchSteward.reset();
        RecruitCombatActivity.reset();
        SpawnFailureLog.reset();
        StorageBlocks.reset();
        VRTeleport.reset();
        VillageFoundingNudge.reset();
    }
}
