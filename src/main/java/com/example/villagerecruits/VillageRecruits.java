package com.example.villagerecruits;

import com.example.villagerecruits.claim.PlayerLoginEvacuation;
import com.example.villagerecruits.commands.VRBuildConsentCommand;
import com.example.villagerecruits.commands.VillageJoinCommand;
import com.example.villagerecruits.commands.VrArmoryDiagCommand;
import com.example.villagerecruits.commands.VrAutoSellCommand;
import com.example.villagerecruits.commands.VrBattlesCommand;
import com.example.villagerecruits.commands.VrBuildDiagCommand;
import com.example.villagerecruits.commands.VrCommandersCommand;
import com.example.villagerecruits.commands.VrContractsCommand;
import com.example.villagerecruits.commands.VrConvoyClearCommand;
import com.example.villagerecruits.commands.VrConvoyCommand;
import com.example.villagerecruits.commands.VrDebugDumpCommand;
import com.example.villagerecruits.commands.VrTanksCommand;
import com.example.villagerecruits.commands.VrTechCommand;
import com.example.villagerecruits.commands.VrVersionCommand;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.config.VRConfigMigration;
import com.example.villagerecruits.events.DatapackReloadEvents;
import com.example.villagerecruits.events.ExtraClassesStatusMessage;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.workstations.VillagerPoiFixer;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's entry point: Forge constructs it once while loading mods.
 *
 * <p>It joins the parts that have no {@code @Mod.EventBusSubscriber} of their own: the five
 * config files, the network channel, the blocks, the handlers registered by instance and the
 * commands.</p>
 */
@Mod(VillageRecruits.MOD_ID)
public class VillageRecruits {

    /** The mod id, as mods.toml and every {@code @Mod.EventBusSubscriber} name it. */
    public static final String MOD_ID = "village_recruits";

    /** Registers everything the mod brings; Forge calls it once at load. */
    public VillageRecruits() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // An old single common file is split into the five files before they are loaded, so
        // the values it held are the ones the specs then read.
        VRConfigMigration.runOnce();
        ModLoadingContext ctx = ModLoadingContext.get();
        ctx.registerConfig(ModConfig.Type.COMMON, VRConfig.GENERAL_SPEC, "village_recruits/general.toml");
        ctx.registerConfig(ModConfig.Type.COMMON, VRConfig.ECONOMY_SPEC, "village_recruits/economy.toml");
        ctx.registerConfig(ModConfig.Type.COMMON, VRConfig.MILITARY_SPEC, "village_recruits/military.toml");
        ctx.registerConfig(ModConfig.Type.COMMON, VRConfig.POLITICS_SPEC, "village_recruits/politics.toml");
        ctx.registerConfig(ModConfig.Type.COMMON, VRConfig.BUILDING_SPEC, "village_recruits/building.toml");

        VRNetwork.register();
        ModBlocks.BLOCKS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);

        // Handlers without an @Mod.EventBusSubscriber: static ones by class, the others by instance.
        MinecraftForge.EVENT_BUS.register(VillagerPoiFixer.class);
        MinecraftForge.EVENT_BUS.register(new PlayerLoginEvacuation());
        MinecraftForge.EVENT_BUS.register(new ExtraClassesStatusMessage());
        MinecraftForge.EVENT_BUS.register(new DatapackReloadEvents());
        MinecraftForge.EVENT_BUS.addListener(VillageRecruits::onRegisterCommands);
    }

    /** Every command of the mod, on the server's dispatcher. */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        VrVersionCommand.register(event);
        VrTechCommand.register(event);
        VrBattlesCommand.register(event);
        VrCommandersCommand.register(event);
        VrContractsCommand.register(event);
        VrConvoyCommand.register(event.getDispatcher());
        VrConvoyClearCommand.register(event.getDispatcher());
        VrAutoSellCommand.register(event);
        VrArmoryDiagCommand.register(event);
        VrBuildDiagCommand.register(event);
        VRBuildConsentCommand.register(event);
        VrDebugDumpCommand.register(event);
        VillageJoinCommand.register(event);
        VrTanksCommand.register(event);
    }
}
