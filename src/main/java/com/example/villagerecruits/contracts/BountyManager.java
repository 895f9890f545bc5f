package com.example.villagerecruits.contracts;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageEnlistment;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.util.VRSpawn;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.VillagerNobleEntity;
import com.talhanation.recruits.init.ModEntityTypes;
import com.talhanation.workers.entities.AbstractWorkerEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Bounties against players whose reputation with an AI village has fallen too low.
 *
 * <ul>
 *   <li>On a reputation drop to the bounty threshold, a bounty contract on the player is
 *       posted on the faction's board.</li>
 *   <li>On {@link #tick}, every AI village that has barred the player <i>and</i> has a
 *       recruit with line-of-sight to them, while they are near one of its centres, sends
 *       a small hunting party toward them.</li>
 * </ul>
 * Parties are owned by {@link VillageFactionManager#FAKE_OWNER}.
 */
public final class BountyManager {
    private BountyManager() {}

    public static final int INTERVAL_TICKS = 100;

    /** Persistent-data tag stamped on summoned hunting party members. */
    public static final String TAG_HUNTER = "VR_Hunter";

    /** factionId|playerUUID -> next party allowed (game time). */
    private static final Map<String, Long> NEXT_PARTY = new HashMap<>();

    /** When the player's reputation with an AI village faction falls to the bounty
     *  threshold, posts a bounty contract on them at the faction's first centre. */
    public static void onReputationChanged(ServerLevel level, UUID playerId, String factionId, int rep) {
        if (!VRConfig.COMMON.BOUNTY_ENABLED.get()) return;
        // Only a reputation at or below the threshold posts a bounty; one point above it does
        // nothing.
        if (rep > VRConfig.COMMON.BOUNTY_BELOW.get()) return;
        if (!VillageFactionManager.isAiVillageFaction(factionId)) return;
        VillageFaction f = VillageFactionManager.getFaction(factionId);
        if (f == null) return;
        // The bounty goes on the first non-null centre in the faction's list; a faction with no
        // centre gets no bounty.
        BlockPos c = VillageFactionManager.getAllCentersOfFaction(f).stream()
                .filter(Objects::nonNull).findFirst().orElse(null);
        if (c == null) return;
        long key = VillageFaction.centerKey(c);
        // One bounty per player per board.
        if (ContractData.hasBountyOn(key, playerId)) return;
        Contract b = ContractGenerator.buildBounty(level, f, key, playerId);
        // If the generator builds nothing, the board is left as is and no save is marked.
        if (b == null) return;
        ContractData.board(key).add(b);
        ContractData.markDirty(level);
    }

    /** Walks every player and, if they're wanted, seen by a spotter of a faction that
     *  barred them and within attack range of one of its centres, sends a hunting party.
     *  Self-throttled per (faction, player) by {@code BOUNTY_PARTY_COOLDOWN_TICKS}. */
    public static void tick(ServerLevel level) {
        if (!VRConfig.COMMON.BOUNTY_ENABLED.get()) return;
        if (!VRConfig.COMMON.BOUNTY_HUNTING_PARTY.get()) return;
        long now = level.m_46467_();
        double aggro = VRConfig.COMMON.ATTACK_RADIUS.get();
        double spot = VRConfig.COMMON.BOUNTY_SPOT_RADIUS.get();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // The player list covers the whole server, so players in other levels are skipped
            // here.
            if (p.m_9236_() != level || p.m_7500_() || p.m_5833_()) continue;
            // This check needs no entity scan, so players barred nowhere are dropped before the
            // box search.
            if (!isWantedAnywhere(p)) continue;
            // Scan for a living, eligible spotter.
            AABB area = p.m_20191_().m_82400_(spot);
            List<AbstractRecruitEntity> near = level.m_6443_(AbstractRecruitEntity.class, area,
                    r -> r.m_6084_() && !r.m_213877_());
            for (AbstractRecruitEntity r : near) {
                if (!isSpotter(r)) continue;
                String fid = FactionTargeting.factionOf(r);
                if (fid == null) continue;
                if (!VillageFactionManager.isAiVillageFaction(fid)) continue;
                // A spotter only acts for its own faction, and only if that faction has barred
                // this player.
                if (!FactionReputation.isBarred(p.m_20148_(), fid)) continue;
                if (!r.m_142582_(p)) continue;
                // Per-(faction, player) cooldown.
                String key = fid + "|" + p.m_20148_();
                Long prev = NEXT_PARTY.get(key);
                // Once a party is sent, the key's time moves past now, so later spotters of the
                // same faction skip this player in the same pass. With a cooldown of 0 that no
                // longer holds, and each spotter can send its own party.
                if (prev != null && now < prev) continue;
                VillageFaction f = VillageFactionManager.getFaction(fid);
                if (f == null) continue;
                // Distances are compared squared, so a radius of 64 is tested against 4096.
                BlockPos near2 = nearestCenterWithin(f, p.m_20183_(), aggro * aggro);
                if (near2 == null) continue;
                // The cooldown starts only after a party actually arrived; a fully failed spawn is
                // retried on the next pass.
                if (sendParty(level, f, p)) NEXT_PARTY.put(key, now + VRConfig.COMMON.BOUNTY_PARTY_COOLDOWN_TICKS.get());
            }
        }
    }

    private static boolean isWantedAnywhere(ServerPlayer p) {
        // Only factions with a reputation entry for the player are checked.
        for (Map.Entry<String, Integer> e : FactionReputation.allFor(p.m_20148_()).entrySet()) {
            if (FactionReputation.isBarred(p.m_20148_(), e.getKey())) return true;
        }
        return false;
    }

    /** A soldier of the house: a recruit, not a worker, a noble or a scout. */
    private static boolean isSpotter(AbstractRecruitEntity r) {
        if (r instanceof AbstractWorkerEntity) return false;
        if (r instanceof VillagerNobleEntity) return false;
        if (r.getPersistentData().m_128471_("VR_Scout")) return false;
        return true;
    }

    private static BlockPos nearestCenterWithin(VillageFaction f, BlockPos pos, double aggroSq) {
        for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
            if (c == null) continue;
            // Returns the first centre in list order that is within range, not the closest one.
            if (c.m_123331_(pos) <= aggroSq) return c;
        }
        return null;
    }

    /** Spawns up to {@code BOUNTY_PARTY_SIZE} recruits around the player at
     *  {@code BOUNTY_PARTY_DISTANCE}. Returns true if at least one party member actually
     *  got into the world, so a fully failed spawn doesn't start the cooldown. */
    private static boolean sendParty(ServerLevel level, VillageFaction f, ServerPlayer p) {
        int size = VRConfig.COMMON.BOUNTY_PARTY_SIZE.get();
        double dist = VRConfig.COMMON.BOUNTY_PARTY_DISTANCE.get();
        int arrived = 0;
        for (int i = 0; i < size; i++) {
            // Members are spread evenly round the player, then given a random offset scaled by
            // 0.4. With size 4 the base angles are 0, π/2, π and 3π/2. Math.max keeps a size of 0
            // from dividing by zero.
            double ang = (Math.PI * 2.0 * i / Math.max(1, size)) + level.f_46441_.m_188500_() * 0.4;
            BlockPos spot = VRSpawn.deploySpotAround(
                    level, p.m_20183_(), dist, ang);
            // With no usable spot this member is skipped and does not count toward arrived.
            if (spot == null) continue;
            // Every third member is a shieldman, the rest are bowmen.
            EntityType<?> type = (i % 3 == 0)
                    ? ModEntityTypes.RECRUIT_SHIELDMAN.get()
                    : ModEntityTypes.BOWMAN.get();
            // With size 5, members 0 and 3 are shieldmen and 1, 2 and 4 are bowmen.
            if (spawnHunter(level, f, type, spot)) arrived++;
        }
        if (arrived > 0) {
            p.m_213846_(Component.m_237113_("[Bounty] ").m_130940_(ChatFormatting.DARK_RED)
                    .m_7220_(Component.m_237113_(VillageEnlistment.displayName(p, f.id).getString()
                            + " has sent men after you.").m_130940_(ChatFormatting.RED)));
        }
        return arrived > 0;
    }

    private static boolean spawnHunter(ServerLevel level, VillageFaction f, EntityType<?> type, BlockPos to) {
        try {
            // A type whose entity is not a recruit is not spawned.
            if (!(type.m_20615_(level) instanceof AbstractRecruitEntity r)) return false;
            // The +0.5 puts the member in the middle of the block, not on its corner.
            r.m_7678_(to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, 0.0F, 0.0F);
            ForgeEventFactory.onFinalizeSpawn(r, level, level.m_6436_(to), MobSpawnType.EVENT, null, null);
            r.getPersistentData().m_128379_(TAG_HUNTER, true);
            r.getPersistentData().m_128359_("VillageFactionID", f.id);
            // Owned by the fake owner, like other village-spawned recruits.
            r.setOwnerUUID(Optional.of(VillageFactionManager.FAKE_OWNER));
            r.setIsOwned(true);
            r.m_21530_();
            // Register on the faction's scoreboard team.
            PlayerTeam team = level.m_6188_().m_83489_(f.id);
            // A faction with no scoreboard team still gets its hunter, only without a team.
            if (team != null) level.m_6188_().m_6546_(r.m_6302_(), team);
            // The member counts only if the level accepted the entity.
            return level.m_7967_(r);
        } catch (Throwable t) {
            // Any failure counts as one member not arriving, so the rest of the party still
            // spawns.
            return false;
        }
    }

    public static void reset() { NEXT_PARTY.clear(); }
}
