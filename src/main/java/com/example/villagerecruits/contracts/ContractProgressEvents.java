/*
 * Turns entity deaths into contract progress and reputation penalties. onDeath runs only in a
 * server level with contracts enabled and sends each death down one path based on who killed whom.
 * Village folk killed by monsters add pressure to the nearest center of the claiming faction. A
 * player's kills of monsters, recruits, other players or villagers go to the matching progress or
 * penalty step. Progress steps read the killer's accepted contracts from ContractData and advance
 * each match by one through ContractManager.advance, while penalties go to FactionReputation.
 */
package com.example.villagerecruits.contracts;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches deaths, advances whichever of the killer's contracts they satisfy and
 * applies reputation penalties for killing village folk.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class ContractProgressEvents {
    private ContractProgressEvents() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Client-side deaths are ignored; the pattern also gives the later steps a server level.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (!VRConfig.COMMON.CONTRACTS_ENABLED.get()) return;
        LivingEntity victim = event.getEntity();
        // Null when no entity caused the death, which fails both killer checks below and ends the
        // handling.
        Entity killer = event.getSource().m_7639_();

        // Village folk killed by monsters add pressure to the nearest village center.
        if (killer instanceof Monster) {
            notePressureFromMonsterKill(level, victim);
            // Deaths caused by monsters never reach the player branches.
            return;
        }
        if (!(killer instanceof ServerPlayer player)) return;

        // Only the first matching branch runs for each death, so the order of these checks decides
        // how a victim is handled.
        if (victim instanceof Monster) {
            progressMonsterKill(level, player, victim);
        } else if (victim instanceof AbstractRecruitEntity recruit) {
            // Killing a recruit both counts toward bounty and siege contracts and costs
            // reputation, with progress applied first.
            progressSoldierKill(level, player, recruit);
            penaliseVillageKill(level, player, recruit);
        } else if (victim instanceof ServerPlayer quarry) {
            progressHunt(level, player, quarry);
        } else if (victim instanceof Villager) {
            penaliseVillagerKill(level, player, victim);
        }
    }

    /** Credit a hunt only to its own target — never to anyone else the hunter killed. */
    private static void progressHunt(ServerLevel level, ServerPlayer killer, ServerPlayer victim) {
        List<Contract> mine = ContractData.ACTIVE.get(killer.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        // A copy is iterated, so the loop does not rely on the live list staying unchanged while
        // advance runs.
        for (Contract c : List.copyOf(mine)) {
            if (c.type != ContractType.HUNT || c.isComplete()) continue;
            // The match is by UUID, so a hunt whose target is null never matches.
            if (victim.m_20148_().equals(c.targetPlayer)) ContractManager.advance(level, killer, c, 1);
        }
    }

    // ---------------------------------------------------------------- pressure

    private static void notePressureFromMonsterKill(ServerLevel level, LivingEntity victim) {
        // Only these three kinds count; other victims add no pressure.
        boolean villageFolk = victim instanceof Villager
                || victim instanceof AbstractWorkerEntity
                || victim instanceof VillagerNobleEntity;
        if (!villageFolk) return;

        // The claim at the victim's position decides the faction, so deaths outside any claim add
        // nothing.
        String factionId = VillageClaimIntegration.getFactionIdAt(level, victim.m_20183_());
        if (factionId == null) return;
        VillageFaction faction = VillageFactionManager.getFaction(factionId);
        if (faction == null) return;
        // Pressure goes to whichever of the faction's centers is closest to the death.
        BlockPos center = VillageFactionManager.getNearestCenterOfFaction(level, faction, victim.m_20183_());
        if (center == null) return;

        // The configured cap is passed along with the amount for addPressure to apply.
        ContractData.addPressure(level, VillageFaction.centerKey(center),
                VRConfig.COMMON.CONTRACT_PRESSURE_PER_CASUALTY.get(),
                VRConfig.COMMON.CONTRACT_MOB_PRESSURE_CAP.get());
    }

    // -------------------------------------------------------------------- cull

    private static void progressMonsterKill(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        double radius = VRConfig.COMMON.CONTRACT_MOB_RADIUS.get();
        double radiusSq = radius * radius;

        for (Contract c : List.copyOf(mine)) {
            if (c.type != ContractType.CULL_MOBS || c.isComplete()) continue;
            BlockPos center = ContractManager.centerOf(c);
            // Kills farther from the contract's center than the mob radius don't count. For
            // example, radius 48 compares squared distances against 2304.
            if (center == null || center.m_123331_(victim.m_20183_()) > radiusSq) continue;
            // One monster kill advances every matching cull contract the player holds, not just
            // one.
            ContractManager.advance(level, player, c, 1);
        }
    }

    // ------------------------------------------------------------ bounty / siege

    private static void progressSoldierKill(ServerLevel level, ServerPlayer player, AbstractRecruitEntity victim) {
        List<Contract> mine = ContractData.ACTIVE.get(player.m_20148_());
        if (mine == null || mine.isEmpty()) return;
        // Workers and nobles don't count as soldiers.
        if (victim instanceof AbstractWorkerEntity || victim instanceof VillagerNobleEntity) return;
        String victimFaction = FactionTargeting.factionOf(victim);
        // Recruits with no faction count toward neither bounties nor sieges.
        if (victimFaction == null) return;

        // Attackers in a siege are recognised only by the VR_Attacker flag in persistent data.
        boolean besieger = victim.getPersistentData().m_128471_("VR_Attacker");
        double siegeRadius = VRConfig.COMMON.CONTRACT_SIEGE_RADIUS.get();
        double siegeRadiusSq = siegeRadius * siegeRadius;

        for (Contract c : List.copyOf(mine)) {
            if (c.isComplete()) continue;

            if (c.type == ContractType.BOUNTY) {
                // A bounty counts any soldier of its target faction, wherever that soldier dies.
                if (victimFaction.equals(c.targetFactionId)) ContractManager.advance(level, player, c, 1);
            }
            else if (c.type == ContractType.BREAK_SIEGE && besieger
                    && !victimFaction.equals(c.factionId)) {
                BlockPos center = ContractManager.centerOf(c);
                if (center != null && center.m_123331_(victim.m_20183_()) <= siegeRadiusSq) {
                    ContractManager.advance(level, player, c, 1);
                }
            }
        }
    }

    // --------------------------------------------------------- reputation cost

    private static void penaliseVillageKill(ServerLevel level, ServerPlayer player, AbstractRecruitEntity victim) {
        String factionId = FactionTargeting.factionOf(victim);
        if (factionId == null) return;
        // AI village factions always apply penalties; player factions do so only when
        // player-faction reputation is enabled.
        if (!VillageFactionManager.isAiVillageFaction(factionId)
                && !VRConfig.COMMON.PLAYER_FACTION_REPUTATION.get()) return;
        // Recruits owned by a real player are exempt. Only unowned recruits, or those with
        // FAKE_OWNER, cost reputation.
        if (victim.getOwnerUUID() != null && !VillageFactionManager.FAKE_OWNER.equals(victim.getOwnerUUID())) return;

        // Officer status takes priority: an officer flag on a worker or noble still gives the
        // assassination loss.
        boolean officer = isOfficer(victim);
        boolean civilian = victim instanceof AbstractWorkerEntity || victim instanceof VillagerNobleEntity;
        int loss;
        RepReason reason;
        if (officer) { loss = VRConfig.COMMON.REPUTATION_LOSS_ASSASSINATION.get(); reason = RepReason.ASSASSINATION; }
        else if (civilian) { loss = VRConfig.COMMON.REPUTATION_LOSS_VILLAGER.get(); reason = RepReason.VILLAGER_KILLED; }
        else { loss = VRConfig.COMMON.REPUTATION_LOSS_SOLDIER.get(); reason = RepReason.SOLDIER_KILLED; }

        // The configured loss is applied negated, so a loss of 10 adds -10.
        FactionReputation.add(level, player.m_20148_(), factionId, -loss, reason);

        // Only assassinations send the player a message; the other losses are silent.
        if (officer) {
            player.m_213846_(Component.m_237113_("[Standing] ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_("You have assassinated an officer of "
                                    + Contract.factionDisplay(level, factionId) + ". (-" + loss + ")")
                            .m_130940_(ChatFormatting.DARK_RED)));
        }
    }

    private static boolean isOfficer(AbstractRecruitEntity r) {
        CompoundTag data = r.getPersistentData();
        // Either flag is enough to make the recruit an officer.
        return data.m_128471_("VR_Commander") || data.m_128471_("VR_VillageLeader");
    }

    private static void penaliseVillagerKill(ServerLevel level, ServerPlayer player, LivingEntity victim) {
        // The claim at the death position decides which faction loses standing, so villagers
        // killed outside claims cost nothing.
        String factionId = VillageClaimIntegration.getFactionIdAt(level, victim.m_20183_());
        if (factionId == null) return;
        if (!VillageFactionManager.isAiVillageFaction(factionId)
                && !VRConfig.COMMON.PLAYER_FACTION_REPUTATION.get()) return;
        FactionReputation.add(level, player.m_20148_(), factionId,
                -VRConfig.COMMON.REPUTATION_LOSS_VILLAGER.get(), RepReason.VILLAGER_KILLED);
    }
}
