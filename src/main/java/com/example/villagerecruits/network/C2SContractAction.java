package com.example.villagerecruits.network;

import com.example.villagerecruits.contracts.ContractActions;
import com.example.villagerecruits.contracts.ContractManager;
import com.example.villagerecruits.contracts.NobleVillage;
import com.example.villagerecruits.contracts.RepShop;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-bound contract interaction.
 *
 * <p>One message, several actions: a {@link VillagerNobleEntity noble} id (validated — a
 * crafted packet naming an arbitrary entity must not get quests), an action code, and the
 * quest's UUID as text.</p>
 *
 * <h3>The screen is pushed fresh</h3>
 * {@link #handle} re-sends {@link S2CContractData} after a refresh, a purchase, or a
 * contract action that produced a result, so the client is shown the server's state
 * instead of guessing what an action did.
 */
public class C2SContractAction {

    // Actions, as codes: one reach check, one resolve.

    /** Open the window: refresh and sync what this noble holds for us. */
    public static final int ACTION_REFRESH = 0;
    /** Take an open contract. */
    public static final int ACTION_ACCEPT  = 1;
    /** Walk away from an active contract. */
    public static final int ACTION_ABANDON = 2;
    /** Hand the goods over. */
    public static final int ACTION_DELIVER = 3;
    /** Collect the payment. */
    public static final int ACTION_COLLECT = 4;
    /** Buy intel from the noble's village. */
    public static final int ACTION_BUY_INTEL = 5;
    /**
     * Buy an offering from the village's reputation shop. Which offering rides in
     * {@code contractId}.
     */
    public static final int ACTION_BUY_GEAR = 6;

    /** Squared reach: the noble must be within 8 blocks. */
    private static final double REACH_SQR = 64.0D;

    private final int nobleEntityId;
    private final int action;
    /** The quest's id as text — empty for {@link #ACTION_REFRESH}. */
    private final String contractId;

    public C2SContractAction(int nobleEntityId, int action, String contractId) {
        this.nobleEntityId = nobleEntityId;
        this.action = action;
        this.contractId = contractId == null ? "" : contractId;
    }

    public void encode(FriendlyByteBuf buf) {
        // Write order must match decode: noble id, action code, contract id.
        buf.writeInt(this.nobleEntityId);
        buf.m_130130_(this.action);
        buf.m_130070_(this.contractId);
    }

    public static C2SContractAction decode(FriendlyByteBuf buf) {
        return new C2SContractAction(buf.readInt(), buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(C2SContractAction msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // A sender whose level is not a server level is ignored.
            if (!(sp.m_9236_() instanceof ServerLevel level)) return;

            // Re-resolve everything from ids: the noble must be alive and within reach.
            VillagerNobleEntity noble = resolve(level, sp, msg.nobleEntityId);
            if (noble == null) return;
            NobleVillage village = NobleVillage.of(level, noble);
            // A noble with no village behind it gets no action either.
            if (village == null) return;

            // Intel is not a quest and carries no contract UUID.
            if (msg.action == ACTION_BUY_INTEL) {
                ContractActions.Result r = ContractActions.buyIntel(level, sp, village);
                sp.m_213846_(ContractManager.line(
                        r.ok() ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED,
                        r.message()));
                S2CContractData.send(level, sp, noble, false);
                return;
            }

            // A shop purchase carries no contract UUID either, so it is handled
            // before the quest-id parse below.
            if (msg.action == ACTION_BUY_GEAR) {
                // The offering id is passed as raw text from the contract id field, without any
                // UUID parse.
                ContractActions.Result r = RepShop.buy(level, sp, village, msg.contractId);
                sp.m_213846_(ContractManager.line(
                        r.ok() ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED,
                        r.message()));
                S2CContractData.send(level, sp, noble, false);
                return;
            }

            // An invalid id or unknown action code is ignored without a re-sync.
            if (msg.action != ACTION_REFRESH) {
                UUID contractId = parse(msg.contractId);
                if (contractId == null) return;

                ContractActions.Result r = switch (msg.action) {
                    case ACTION_ACCEPT  -> ContractActions.accept(level, sp, village, contractId);
                    case ACTION_ABANDON -> ContractActions.abandon(level, sp, contractId);
                    case ACTION_DELIVER -> ContractActions.deliver(level, sp, contractId);
                    case ACTION_COLLECT -> ContractActions.collect(level, sp, village, contractId);
                    default -> null;
                };
                // An unknown action code returns here, so the screen is not re-sent.
                if (r == null) return;
                // A successful action prints nothing here; the re-sync below is the only feedback.
                if (!r.ok()) {
                    // Say why the action failed.
                    sp.m_213846_(ContractManager.line(net.minecraft.ChatFormatting.RED, r.message()));
                }
            }

            // Re-sync. The screen is then showing the server's truth, not the
            // client's prediction of it.
            S2CContractData.send(level, sp, noble, false);
        });
        ctx.setPacketHandled(true);
    }

    /** The noble is re-found by id and must be alive and within reach. {@code null} = refuse. */
    private static VillagerNobleEntity resolve(ServerLevel level, ServerPlayer sp, int entityId) {
        Entity e = level.m_6815_(entityId);
        if (!(e instanceof VillagerNobleEntity noble) || !noble.m_6084_() || noble.m_213877_()) {
            return null;
        }
        // Squared distance is compared with the squared reach, so 8 blocks gives 64 and no square
        // root is needed.
        if (noble.m_20280_(sp) > REACH_SQR) return null;
        return noble;
    }

    private static UUID parse(String s) {
        // Empty text and malformed UUIDs both come back as null, which the caller treats as
        // refusal.
        if (s == null || s.isEmpty()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
