/*
 * Drives the addon's periodic server work from the end phase of each level tick, calling many
 * managers in a fixed order. A few steps (pending teleports, ladder sweeps, selection outlines,
 * rally groups) run in every server level, while everything after the dimension check runs only in
 * the overworld and stops entirely when the pause-when-empty option is on and no players are
 * online. Most managers run on a period picked by game time modulo a divisor, with remainders
 * spread out so work is staggered, though some steps share a tick. Each step is wrapped in
 * VRProfiler begin/end calls under its own label, and when profiling is enabled a total for the
 * whole call is recorded at the end.
 */
package com.example.villagerecruits.events;

import com.example.villagerecruits.announce.VillageAreaAnnouncer;
import com.example.villagerecruits.armory.VillageAutoArmory;
import com.example.villagerecruits.battles.BattleManager;
import com.example.villagerecruits.claim.VillageFastConquest;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.contracts.BountyManager;
import com.example.villagerecruits.contracts.ContractManager;
import com.example.villagerecruits.contracts.NobleFallbackSpawner;
import com.example.villagerecruits.convoy.ConvoyManager;
import com.example.villagerecruits.data.ClimbLadderData;
import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.diplomacy.DefenseManager;
import com.example.villagerecruits.diplomacy.LeaderInteractionManager;
import com.example.villagerecruits.diplomacy.PlayerDiplomacyConsent;
import com.example.villagerecruits.diplomacy.VillageAutoAttack;
import com.example.villagerecruits.diplomacy.VillageAutoDiplomacy;
import com.example.villagerecruits.diplomacy.VillageAutoTrade;
import com.example.villagerecruits.diplomacy.VillageAutoTroopMovement;
import com.example.villagerecruits.economy.VillageBoostManager;
import com.example.villagerecruits.economy.VillagePopulationLedger;
import com.example.villagerecruits.economy.materials.VillagePhysicalStock;
import com.example.villagerecruits.economy.materials.WorkerLootSalvage;
import com.example.villagerecruits.economy.merchant.MerchantAutoSell;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.faction.PhantomCenterHeal;
import com.example.villagerecruits.faction.PushDiagnostics;
import com.example.villagerecruits.faction.TeamCollisionManager;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.fog.FogManager;
import com.example.villagerecruits.intel.IntelManager;
import com.example.villagerecruits.intel.ScoutMissionManager;
import com.example.villagerecruits.npcgroups.VillageCommanderManager;
import com.example.villagerecruits.npcgroups.VillageSquadManager;
import com.example.villagerecruits.profiler.VRProfiler;
import com.example.villagerecruits.profiler.VillageLoadTracker;
import com.example.villagerecruits.rally.RecruitRallyManager;
import com.example.villagerecruits.rebellion.PlayerRebellionManager;
import com.example.villagerecruits.rebellion.VillageRebellionManager;
import com.example.villagerecruits.structures.DoorwayClearance;
import com.example.villagerecruits.structures.VillageDemolitionManager;
import com.example.villagerecruits.structures.ingame.StructureSelection;
import com.example.villagerecruits.structures.production.MinableOres;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.structures.repair.VillageRepairManager;
import com.example.villagerecruits.structures.workers.VillageBuilderManager;
import com.example.villagerecruits.tanks.TankManager;
import com.example.villagerecruits.technology.EliteTraining;
import com.example.villagerecruits.technology.TechManager;
import com.example.villagerecruits.technology.VillageAutoResearch;
import com.example.villagerecruits.util.VRTeleport;
import com.example.villagerecruits.world.AnimalPopulationManager;
import com.example.villagerecruits.world.GroundItemManager;
import com.example.villagerecruits.world.RemoteTowerActivation;
import com.example.villagerecruits.world.VillageChunkLoader;
import com.example.villagerecruits.world.VillageFoundingNudge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation registers the static handler on the Forge event bus, so no instance of this class
 * is created.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public class WorldTickEvents {

    /**
     * Called for every loaded level in both phases; the two checks below reduce this to one pass
     * per server level per tick.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.level.m_5776_()) return;
        // Filtering to the END phase keeps each step from running twice per tick, once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        // The cast holds because client-side levels have already returned above.
        ServerLevel level = (ServerLevel) event.level;
        // Drain any pending teleports first, before the other ticks below.
        VRTeleport.tickPending(level);

        // Sweep climb ladders every 20 ticks.
        if ((level.m_46467_() % 20) == 3) {
            // Remainder 3 of 20: at game time 43 this runs (43 % 20 == 3); the area announcer also
            // uses remainder 3, so both fire on the same tick in the overworld.
            ClimbLadderData.get(level).sweep(level);
        }

        // Structure selection outlines every 10 ticks.
        if ((level.m_46467_() % 10) == 0) {
            // Remainder 0 of 10, so outlines refresh at times 0, 10, 20, and so on.
            StructureSelection.tickOutlines(level);
        }
        // Recruit rally groups, every tick.
        RecruitRallyManager.tick(level);
        // Steps above this line run in each server level; any other dimension stops here.
        if (level.m_46472_() != Level.f_46428_) return; // overworld only from here on

        // Placed before the pause gate, so it still runs while no players are online.
        MinableOres.ensureBuilt(level);

        // Global "pause when empty" gate: when enabled and no players are online, all
        // remaining addon work is skipped for this tick.
        if (VRConfig.COMMON.PAUSE_WHEN_NO_PLAYERS_ONLINE.get()
                && level.m_7654_().m_6846_().m_11309_() == 0) {
            // The player count comes from the server's player list, so players in any dimension
            // keep the overworld work running.
            return;
        }

        // Per-step VRProfiler timing — wraps every individual manager so each one's share
        // of the tick can be seen separately.
        boolean prof = VRProfiler.isEnabled();
        // profT0 is read only when prof is true, so the 0 in the other branch is never used.
        long profT0 = prof ? System.nanoTime() : 0L;
        // Passes the current game time so the profiler can tie the following samples to this tick.
        if (prof) VRProfiler.noteTick(level.m_46467_());
        // begin and end are called whatever prof says; the label given to end names the step in
        // the profiler's output, and this pattern repeats for each step below.
        long vrT0 = VRProfiler.begin();
        MobSpawnProtection.tick(level);
        VRProfiler.end("MobSpawnProtection", vrT0);

        // Not wrapped in begin/end, so its time has no label of its own and counts only toward the
        // whole-addon total.
        VillageLoadTracker.tick(level);

        vrT0 = VRProfiler.begin();
        VillageChunkLoader.tick(level);
        VRProfiler.end("VillageChunkLoader", vrT0);

        vrT0 = VRProfiler.begin();
        // Runs every overworld tick, unlike the commander manager just below.
        VillageSquadManager.tick(level);
        VRProfiler.end("VillageSquadManager", vrT0);
        // Remainder 7 of 20 is shared with the scout mission step, so both run on the same ticks.
        if ((level.m_46467_() % 20) == 7) {
            vrT0 = VRProfiler.begin();
            VillageCommanderManager.tick(level);
            VRProfiler.end("VillageCommanderManager", vrT0);
        }
        // When a village is under attack, its workers take cover at the village center.
        vrT0 = VRProfiler.begin();
        // Called every tick, but WorkerCombatEvacuation.tick returns at once unless its config
        // flag is on and game time is a multiple of its own 20-tick interval.
        WorkerCombatEvacuation.tick(level);
        VRProfiler.end("WorkerCombatEvacuation", vrT0);

        // Tech research every TECH_RESEARCH_INTERVAL_TICKS (at least 20).
        int techInterval = Math.max(20, VRConfig.COMMON.TECH_RESEARCH_INTERVAL_TICKS.get());
        // The interval is clamped to at least 20 and the remainder taken as 25 modulo it, so it
        // always lies in range: a setting of 100 runs when time % 100 == 25, and a setting of 10
        // becomes 20 and runs at remainder 5.
        if ((level.m_46467_() % techInterval) == (25 % techInterval)) {
            vrT0 = VRProfiler.begin();
            TechManager.tick(level);
            VRProfiler.end("TechManager", vrT0);
        }
        // Auto-research: every 1200 ticks (60 s), offset 900.
        if ((level.m_46467_() % 1200L) == 900L) {
            // Offsets 900 and 1000 stagger auto-research and auto-armory within the same 60-second
            // cycle.
            vrT0 = VRProfiler.begin();
            VillageAutoResearch.tick(level);
            VRProfiler.end("VillageAutoResearch", vrT0);
        }
        // Auto-armory: every 1200 ticks (60 s), offset 1000.
        if ((level.m_46467_() % 1200L) == 1000L) {
            vrT0 = VRProfiler.begin();
            VillageAutoArmory.tick(level);
            VRProfiler.end("VillageAutoArmory", vrT0);
        }
        // Village-to-village diplomacy: every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200L) == 0L) {
            // Remainder 0 of 1200 is also a multiple of 600, 100, 40 and 20, so on this tick
            // auto-attack, team collision, fast conquest, push diagnostics, the assault/defense
            // block and the worker evacuation pass all run as well.
            vrT0 = VRProfiler.begin();
            VillageAutoDiplomacy.tick(level);
            VRProfiler.end("VillageAutoDiplomacy", vrT0);
        }
        // Fog of war: every 40 ticks (2 s).
        if ((level.m_46467_() % 40) == 13) {
            // Remainder 13 of 40 keeps fog updates off the ticks used by battles (17) and
            // merchants (15).
            vrT0 = VRProfiler.begin();
            FogManager.tick(level);
            VRProfiler.end("FogManager", vrT0);
        }
        // Scout missions: every 20 ticks.
        if ((level.m_46467_() % 20) == 7) {
            // Shares remainder 7 with the commander manager; the commander step runs first because
            // it appears earlier.
            vrT0 = VRProfiler.begin();
            ScoutMissionManager.tick(level);
            VRProfiler.end("ScoutMissions", vrT0);
        }
        // Intel sharing: every 200 ticks (10 s).
        if ((level.m_46467_() % 200) == 130) {
            vrT0 = VRProfiler.begin();
            IntelManager.tick(level);
            VRProfiler.end("IntelManager", vrT0);
        }
        // Orphaned scout missions: cull every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200) == 340) {
            vrT0 = VRProfiler.begin();
            // Runs once a minute at offset 340, apart from the 20-tick mission step above.
            ScoutMissionManager.cullOrphans(level);
            VRProfiler.end("ScoutOrphans", vrT0);
        }
        // Area announcer — every 20 ticks (1 s).
        if ((level.m_46467_() % 20) == 3) {
            vrT0 = VRProfiler.begin();
            // Same tick as the ladder sweep near the top, which runs before the dimension check.
            VillageAreaAnnouncer.tick(level);
            VRProfiler.end("VillageAreaAnnouncer", vrT0);
        }
        // Village-name backfill — every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200) == 460) {
            vrT0 = VRProfiler.begin();
            // Offset 460 of 1200 keeps the name backfill apart from the other minute-long steps.
            VillageFactionManager.healMissingNames(level);
            VRProfiler.end("VillageNameHeal", vrT0);
        }
        // Noble fallback spawner: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 53) {
            vrT0 = VRProfiler.begin();
            // Remainder 53 of 100 runs at times 53, 153, 253, and so on.
            NobleFallbackSpawner.tick(level);
            VRProfiler.end("NobleFallback", vrT0);
        }
        // Elite training: every 200 ticks (10 s).
        if ((level.m_46467_() % 200) == 31) {
            vrT0 = VRProfiler.begin();
            // Offset 31 of 200 is apart from intel sharing at 130 in the same period.
            EliteTraining.tick(level);
            VRProfiler.end("EliteTraining", vrT0);
        }
        // Battles: every 40 ticks (2 s).
        if ((level.m_46467_() % 40) == 17) {
            vrT0 = VRProfiler.begin();
            // Runs at remainder 17 of 40, while orphan culling for battles runs once a minute at
            // 780.
            BattleManager.tick(level);
            VRProfiler.end("BattleManager", vrT0);
        }
        // Orphaned battle entries — cull every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200) == 780) {
            vrT0 = VRProfiler.begin();
            BattleManager.cullOrphans(level);
            VRProfiler.end("BattleOrphans", vrT0);
        }
        // Phantom center heal: every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200) == 620) {
            vrT0 = VRProfiler.begin();
            // Offset 620 of 1200 runs just after troop movement's offset of 600.
            PhantomCenterHeal.tick(level);
            VRProfiler.end("PhantomCenterHeal", vrT0);
        }
        // Bounties: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 55) {
            vrT0 = VRProfiler.begin();
            // Bounties (55) and contracts (40) use different remainders of the same 100-tick
            // period.
            BountyManager.tick(level);
            VRProfiler.end("BountyManager", vrT0);
        }
        // Contracts: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 40) {
            vrT0 = VRProfiler.begin();
            // Remainder 40 of 100 is also used by the population ledger, so both run on the same
            // ticks.
            ContractManager.tick(level);
            VRProfiler.end("ContractManager", vrT0);
        }
        // Village-to-village autonomous attacks: every 600 ticks (30 s).
        if ((level.m_46467_() % 600) == 0) {
            vrT0 = VRProfiler.begin();
            // Every 600 ticks from time 0, so it coincides with auto-diplomacy on each multiple of
            // 1200.
            VillageAutoAttack.tick(level);
            VRProfiler.end("VillageAutoAttack", vrT0);
        }
        // Village-to-village autonomous trades: every TRADE_EVAL_INTERVAL_TICKS.
        if ((level.m_46467_() % VRConfig.COMMON.TRADE_EVAL_INTERVAL_TICKS.get()) == 450) {
            vrT0 = VRProfiler.begin();
            // The period comes straight from config with no clamp, and remainder 450 is reached
            // only when the interval is larger than 450; with 2400 it runs at times 450, 2850,
            // 5250.
            VillageAutoTrade.tick(level);
            VRProfiler.end("VillageAutoTrade", vrT0);
        }
        // Autonomous inter-village troop movement: every 1200 ticks (60 s).
        if ((level.m_46467_() % 1200) == 600) {
            vrT0 = VRProfiler.begin();
            VillageAutoTroopMovement.tick(level);
            VRProfiler.end("VillageAutoTroopMovement", vrT0);
        }
        // Rebellion: every REBELLION_EVAL_INTERVAL ticks.
        if ((level.m_46467_() % VRConfig.COMMON.REBELLION_EVAL_INTERVAL.get()) == 300) {
            vrT0 = VRProfiler.begin();
            // Like trades, the remainder 300 is reached only when the configured interval is above
            // 300; with 6000 it runs at 300, 6300, 12300.
            VillageRebellionManager.tick(level);
            VRProfiler.end("VillageRebellionManager", vrT0);
        }
        // Rebellion: pending work drained every 20 ticks.
        if ((level.m_46467_() % 20) == 11) {
            vrT0 = VRProfiler.begin();
            // Pending rebellion work is drained every second at remainder 11, separately from the
            // longer evaluation period above.
            VillageRebellionManager.tickPending(level);
            VRProfiler.end("VillageRebellionManager.pending", vrT0);
        }
        // Village builders: every 20 ticks (1 s).
        if ((level.m_46467_() % 20) == 17) {
            vrT0 = VRProfiler.begin();
            // Runs at remainder 17 of 20 alongside the per-tick turbo step further down.
            VillageBuilderManager.tick(level);
            VRProfiler.end("VillageBuilderManager", vrT0);
        }
        // Remote tower activation: every 20 ticks (1 s).
        if ((level.m_46467_() % 20) == 15) {
            vrT0 = VRProfiler.begin();
            // Remainder 15 of 20 also falls on every tick where merchants run (remainder 15 of
            // 40).
            RemoteTowerActivation.tick(level);
            VRProfiler.end("RemoteTowerActivation", vrT0);
        }
        // Founding nudge: every 20 ticks (1 s).
        if ((level.m_46467_() % 20) == 5) {
            vrT0 = VRProfiler.begin();
            // Shares remainder 5 of 20 with building repair, so the founding nudge runs first on
            // those ticks.
            VillageFoundingNudge.tick(level);
            VRProfiler.end("VillageFoundingNudge", vrT0);
        }
        // Demolition: every tick.
        vrT0 = VRProfiler.begin();
        // Runs every overworld tick with no period check.
        VillageDemolitionManager.tick(level);
        VRProfiler.end("VillageDemolitionManager", vrT0);
        // Building repair: every 20 ticks (1 s).
        if ((level.m_46467_() % 20) == 5) {
            vrT0 = VRProfiler.begin();
            VillageRepairManager.tick(level);
            VRProfiler.end("VillageRepairManager", vrT0);
        }
        // Convoy movement: every 20 ticks.
        if ((level.m_46467_() % 20) == 13) {
            vrT0 = VRProfiler.begin();
            ConvoyManager.tick(level);
            VRProfiler.end("ConvoyManager", vrT0);
        }
        // Tanks: every tick.
        if ((level.m_46467_() % 1) == 0) {
            // Any value modulo 1 is 0, so this condition holds on every tick.
            vrT0 = VRProfiler.begin();
            TankManager.tick(level);
            VRProfiler.end("TankManager", vrT0);
        }
        // Doorway clearance: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 70) {
            vrT0 = VRProfiler.begin();
            DoorwayClearance.tick(level);
            VRProfiler.end("DoorwayClearance", vrT0);
        }
        // Production: every 20 ticks.
        if ((level.m_46467_() % 20) == 10) {
            vrT0 = VRProfiler.begin();
            // Remainder 10 of 20 runs at 10, 30, 50, and so on.
            VillageProductionManager.tick(level);
            VRProfiler.end("VillageProductionManager", vrT0);
        }
        // Merchants: every 40 ticks (2 s).
        if ((level.m_46467_() % 40) == 15) {
            vrT0 = VRProfiler.begin();
            VillageMerchantManager.tick(level);
            VRProfiler.end("VillageMerchantManager", vrT0);
        }
        // Merchant auto-sell: every MERCHANT_AUTOSELL_INTERVAL_TICKS, at least every 100 ticks.
        if ((level.m_46467_() % Math.max(100, VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.get())) == 35) {
            // The interval is clamped to at least 100: a setting of 60 becomes 100 and runs when
            // time % 100 == 35, while 2400 runs at remainder 35 of 2400.
            vrT0 = VRProfiler.begin();
            MerchantAutoSell.tick(level);
            VRProfiler.end("MerchantAutoSell", vrT0);
        }
        // Population ledger: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 40) {
            vrT0 = VRProfiler.begin();
            // Same tick as contracts, which run earlier in this method.
            VillagePopulationLedger.tick(level);
            VRProfiler.end("VillagePopulationLedger", vrT0);
        }
        // Worker loot salvage: every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 60) {
            vrT0 = VRProfiler.begin();
            // Remainder 60 of 100 runs at 60, 160, 260, and so on.
            WorkerLootSalvage.tick(level);
            VRProfiler.end("WorkerLootSalvage", vrT0);
        }
        // Animal population: every tick.
        vrT0 = VRProfiler.begin();
        // Runs every overworld tick, as does the ground item step that follows.
        AnimalPopulationManager.tick(level);
        VRProfiler.end("AnimalPopulationManager", vrT0);
        // Ground items: every tick.
        vrT0 = VRProfiler.begin();
        GroundItemManager.tick(level);
        VRProfiler.end("GroundItemManager", vrT0);
        // Physical stock: every PHYSICAL_SYNC_INTERVAL_TICKS / 4 ticks (at least 1).
        int physInterval = VRConfig.COMMON.PHYSICAL_SYNC_INTERVAL_TICKS.get();
        int physPeriod = Math.max(1, physInterval / 4);
        // A sync setting of 200 gives physPeriod 50 and a remainder of 90 % 50 == 40, so the step
        // runs when time % 50 == 40; a setting of 3 gives 3 / 4 == 0, raised to 1, so it runs
        // every tick.
        if ((level.m_46467_() % physPeriod) == (90 % physPeriod)) {
            vrT0 = VRProfiler.begin();
            VillagePhysicalStock.tick(level);
            VRProfiler.end("VillagePhysicalStock", vrT0);
        }
        // Builder turbo: every tick.
        vrT0 = VRProfiler.begin();
        // Runs every tick in addition to the builder manager's regular pass at remainder 17 of 20.
        VillageBuilderManager.turboTick(level);
        VRProfiler.end("VillageBuilderManager.turbo", vrT0);
        // Boosts: every tick, after the managers above.
        vrT0 = VRProfiler.begin();
        VillageBoostManager.tick(level);
        VRProfiler.end("VillageBoostManager", vrT0);
        // The five steps in this block share one condition and run on the same ticks in the order
        // written.
        if ((level.m_46467_() % 20) == 0) {
            // Assault and defense: every second.
            vrT0 = VRProfiler.begin();
            AssaultManager.tick(level);
            VRProfiler.end("AssaultManager", vrT0);
            vrT0 = VRProfiler.begin();
            DefenseManager.tick(level);
            VRProfiler.end("DefenseManager", vrT0);
            vrT0 = VRProfiler.begin();
            LeaderInteractionManager.tick(level);
            VRProfiler.end("LeaderInteractionManager", vrT0);
            vrT0 = VRProfiler.begin();
            PlayerDiplomacyConsent.tick(level);
            VRProfiler.end("PlayerDiplomacyConsent", vrT0);
            vrT0 = VRProfiler.begin();
            PlayerRebellionManager.tick(level);
            VRProfiler.end("PlayerRebellionManager", vrT0);
        }
        // Fast conquest — every 40 ticks (2 s).
        if ((level.m_46467_() % 40) == 0) {
            vrT0 = VRProfiler.begin();
            // Runs at remainder 0 of 40, the same ticks as push diagnostics below.
            VillageFastConquest.tick(level);
            VRProfiler.end("VillageFastConquest", vrT0);
        }
        // Team collision — every 100 ticks (5 s).
        if ((level.m_46467_() % 100) == 0) {
            vrT0 = VRProfiler.begin();
            // Remainder 0 of 100 also falls on ticks where the 40- and 20-tick blocks run whenever
            // the time is a multiple of 200.
            TeamCollisionManager.enforce(level);
            VRProfiler.end("TeamCollisionManager", vrT0);
        }
        // Push diagnostics — every 40 ticks (2 s).
        if ((level.m_46467_() % 40) == 0) {
            vrT0 = VRProfiler.begin();
            // Last profiled step, so its time is included before the whole-addon total is taken.
            PushDiagnostics.tick(level);
            VRProfiler.end("PushDiagnostics", vrT0);
        }
        // Whole-addon total for this level tick, recorded at the end.
        if (prof) VRProfiler.record("_ADDON_TICK_TOTAL", System.nanoTime() - profT0);
    }
}
