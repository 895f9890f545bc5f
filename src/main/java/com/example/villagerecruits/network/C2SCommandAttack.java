package com.example.villagerecruits.network;

import com.example.villagerecruits.diplomacy.AssaultManager;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.AttackGroupManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Leader command: attack an enemy village with recruits from one of the
 * leader's own villages.
 *
 *  - Only the faction leader may send it
 *  - The attacking village must belong to the leader's faction
 *  - The target must belong to another faction and not be contested by a third one
 *  - The amount is clamped to >= 0
 */
public class C2SCommandAttack {

    private final BlockPos attackerCenter; // attacker center
    private final BlockPos targetCenter;   // defender center
    private final int amount;

    public C2SCommandAttack(BlockPos attackerCenter, BlockPos targetCenter, int amount) {
        this.attackerCenter = attackerCenter;
        this.targetCenter = targetCenter;
        this.amount = amount;
    }

    /**
     * Write order must match decode: attacker center, target center, amount.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(attackerCenter);
        buf.m_130064_(targetCenter);
        buf.m_130130_(amount);
    }

    public static C2SCommandAttack decode(FriendlyByteBuf buf) {
        return new C2SCommandAttack(buf.m_130135_(), buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(C2SCommandAttack msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();

        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // Villages are looked up in this level whatever dimension the sender is in.
            ServerLevel level = sp.m_20194_().m_129783_();

            if (!VRQueries.isTeamLeader(sp)) {
                feedback(sp, "Only the faction leader can command attacks.");
                return;
            }

            String attackerId = VRQueries.viewerId(sp);
            if (attackerId == null) {
                feedback(sp, "You are not in a faction.");
                return;
            }

            // Validate and launch under the faction lock.
            synchronized (VillageFactionManager.FACTION_LOCK) {
                if (!VRQueries.isOwnCenter(level, attackerId, msg.attackerCenter)) {
                    feedback(sp, "That village is not yours.");
                    return;
                }

                String defId = VRQueries.factionIdAtCenter(level, msg.targetCenter);
                // Unclaimed ground and the leader's own villages are both refused.
                if (defId == null || defId.equals(attackerId)) {
                    feedback(sp, "Invalid attack target.");
                    return;
                }

                // A settlement can only be contested by one faction at a time.
                if (com.example.villagerecruits.diplomacy.AttackLockManager
                        .isContestedByOther(level, msg.targetCenter, attackerId, level.m_46467_())) {
                    feedback(sp, "That village is already under attack by another faction.");
                    return;
                }

                VillageFaction attacker = VillageFactionManager.getOrCreate(attackerId);
                VillageFaction defender = VillageFactionManager.getOrCreate(defId);

                // Re-derive the claim center from the chosen station, falling back
                // to the station itself if it isn't a claim.
                BlockPos attGroupCenter = com.example.villagerecruits.claim.VillageClaimIntegration
                        .getClaimCenterAt(level, msg.attackerCenter);
                // Later calls use this center, while the target keeps the center sent in the
                // packet.
                if (attGroupCenter == null) attGroupCenter = msg.attackerCenter;

                // A negative amount from the packet is treated as 0.
                int amount = Math.max(0, msg.amount);
                String refusal = AttackGroupManager.explainAttackRefusal(level, attacker,
                        attGroupCenter, defender, msg.targetCenter, true, amount);
                if (refusal != null) {
                    feedback(sp, refusal);
                    return;
                }

                // Decide before sending anyone whether a siege may start now or the
                // armies must first meet in the field.
                com.example.villagerecruits.battles.BattleManager.OrderVerdict verdict =
                        com.example.villagerecruits.battles.BattleManager.gateSiegeForOrder(
                                level, attacker, attGroupCenter, defender, msg.targetCenter, amount);
                if (!verdict.besiegeNow()) {
                    feedback(sp, verdict.message() != null ? verdict.message()
                            : "Your army must meet theirs in the open field first.");
                    return;
                }

                // How many will actually march now.
                int marching = AttackGroupManager.deployableNow(level, attacker,
                        attGroupCenter, true, amount);
                AssaultManager.launch(level, attacker, attGroupCenter,
                        defender, msg.targetCenter, true, amount);

                // An amount of 0 shows only the marching count.
                feedback(sp, "Attack launched against " + defId
                        + " (" + marching + (amount > 0 && marching < amount ? " of the " + amount + " ordered" : "") + " marching).");
            }
        });

        ctx.setPacketHandled(true);
    }

    private static void feedback(ServerPlayer sp, String msg) {
        sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("[Village Recruits] " + msg));
    }
}
