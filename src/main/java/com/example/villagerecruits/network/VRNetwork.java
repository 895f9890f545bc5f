/*
 * Creates the mod's single Forge network channel and registers every message type it carries. The
 * channel's version check lets a client and a server connect only when both report the same
 * protocol string. register() gives each message a numeric id from a counter that goes up in call
 * order. The client-to-server messages come first and are tied to PLAY_TO_SERVER, then the
 * server-to-client messages are tied to PLAY_TO_CLIENT. The client and the server both run this
 * same code, so the ids line up on each side as long as the order of calls here stays the same.
 */
package com.example.villagerecruits.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel, and the registration of every message it carries.
 *
 * <p>Client-to-server messages ({@code C2S*}) are only accepted on the server, server-to-client
 * ones ({@code S2C*}) only on the client.</p>
 */
public final class VRNetwork {

    /**
     * Both the client and the server acceptance checks compare the other side's value against this
     * string, so a build that reports a different string cannot connect. Changing the string is
     * how incompatible message formats are kept apart.
     */
    private static final String PROTOCOL = "1";

    /** The channel every message of the mod travels on. */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("village_recruits", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private VRNetwork() {}

    /** Registers every message, each with its own encoder, decoder and handler; called once at start. */
    public static void register() {
        // Ids follow the order of the calls below: C2SRequestArmory gets 0, C2SMerchantAutoSell
        // gets 18, S2CArmoryData gets 19 and S2CLeaderBanner gets 26. Inserting or moving a line
        // renumbers every message after it, so the client and server builds must match.
        int id = 0;
        // These two Optional values are shared by every registration below. They pin each message
        // to the one direction it may travel.
        Optional<NetworkDirection> toServer = Optional.of(NetworkDirection.PLAY_TO_SERVER);
        Optional<NetworkDirection> toClient = Optional.of(NetworkDirection.PLAY_TO_CLIENT);

        // Each call gives the message its id, its class, the encode method that writes it to the
        // buffer, the decode method that rebuilds it on the receiving side, and the handle method
        // that acts on it there.
        CHANNEL.registerMessage(id++, C2SRequestArmory.class, C2SRequestArmory::encode, C2SRequestArmory::decode, C2SRequestArmory::handle, toServer);
        CHANNEL.registerMessage(id++, C2SArmoryAction.class, C2SArmoryAction::encode, C2SArmoryAction::decode, C2SArmoryAction::handle, toServer);
        CHANNEL.registerMessage(id++, C2SRequestTech.class, C2SRequestTech::encode, C2SRequestTech::decode, C2SRequestTech::handle, toServer);
        CHANNEL.registerMessage(id++, C2STechAction.class, C2STechAction::encode, C2STechAction::decode, C2STechAction::handle, toServer);
        CHANNEL.registerMessage(id++, C2SRequestOverview.class, C2SRequestOverview::encode, C2SRequestOverview::decode, C2SRequestOverview::handle, toServer);
        CHANNEL.registerMessage(id++, C2SCommandAttack.class, C2SCommandAttack::encode, C2SCommandAttack::decode, C2SCommandAttack::handle, toServer);
        CHANNEL.registerMessage(id++, C2SCommandTeleport.class, C2SCommandTeleport::encode, C2SCommandTeleport::decode, C2SCommandTeleport::handle, toServer);
        CHANNEL.registerMessage(id++, C2SCommandBuild.class, C2SCommandBuild::encode, C2SCommandBuild::decode, C2SCommandBuild::handle, toServer);
        CHANNEL.registerMessage(id++, C2SCommandMoveTroops.class, C2SCommandMoveTroops::encode, C2SCommandMoveTroops::decode, C2SCommandMoveTroops::handle, toServer);
        CHANNEL.registerMessage(id++, C2SRallyRecruits.class, C2SRallyRecruits::encode, C2SRallyRecruits::decode, C2SRallyRecruits::handle, toServer);
        CHANNEL.registerMessage(id++, C2SContractAction.class, C2SContractAction::encode, C2SContractAction::decode, C2SContractAction::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantTrade.class, C2SMerchantTrade::encode, C2SMerchantTrade::decode, C2SMerchantTrade::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantDeposit.class, C2SMerchantDeposit::encode, C2SMerchantDeposit::decode, C2SMerchantDeposit::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantWithdraw.class, C2SMerchantWithdraw::encode, C2SMerchantWithdraw::decode, C2SMerchantWithdraw::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantSetPrice.class, C2SMerchantSetPrice::encode, C2SMerchantSetPrice::decode, C2SMerchantSetPrice::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantSetReserve.class, C2SMerchantSetReserve::encode, C2SMerchantSetReserve::decode, C2SMerchantSetReserve::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantSetRecruitTax.class, C2SMerchantSetRecruitTax::encode, C2SMerchantSetRecruitTax::decode, C2SMerchantSetRecruitTax::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantSetEmeraldFloor.class, C2SMerchantSetEmeraldFloor::encode, C2SMerchantSetEmeraldFloor::decode, C2SMerchantSetEmeraldFloor::handle, toServer);
        CHANNEL.registerMessage(id++, C2SMerchantAutoSell.class, C2SMerchantAutoSell::encode, C2SMerchantAutoSell::decode, C2SMerchantAutoSell::handle, toServer);

        // The server-to-client block continues the same counter, so these messages take ids 19 to
        // 26. New client-to-server messages added above would shift every id in this block.
        CHANNEL.registerMessage(id++, S2CArmoryData.class, S2CArmoryData::encode, S2CArmoryData::decode, S2CArmoryData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CTechData.class, S2CTechData::encode, S2CTechData::decode, S2CTechData::handle, toClient);
        CHANNEL.registerMessage(id++, S2COverviewData.class, S2COverviewData::encode, S2COverviewData::decode, S2COverviewData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CMarkerData.class, S2CMarkerData::encode, S2CMarkerData::decode, S2CMarkerData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CContractData.class, S2CContractData::encode, S2CContractData::decode, S2CContractData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CMerchantData.class, S2CMerchantData::encode, S2CMerchantData::decode, S2CMerchantData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CFactoryData.class, S2CFactoryData::encode, S2CFactoryData::decode, S2CFactoryData::handle, toClient);
        CHANNEL.registerMessage(id++, S2CLeaderBanner.class, S2CLeaderBanner::encode, S2CLeaderBanner::decode, S2CLeaderBanner::handle, toClient);
    }
}
