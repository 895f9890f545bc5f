package com.example.villagerecruits.faction;

import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.npcgroups.EliteRecruitManager;
import com.example.villagerecruits.structures.TowerFootprint;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsClaim;
import com.talhanation.recruits.world.RecruitsClaimSaveData;
import com.talhanation.recruits.world.RecruitsFaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The registry of village factions: every {@link VillageFaction} by id, plus the look-ups over
 * them and their centres. {@link VillageFactionSaveData} maps {@link #FACTIONS} to and from NBT.
 */
@Mod.EventBusSubscriber(modid = "village_recruits")
public final class VillageFactionManager {

    private VillageFactionManager() {}

    /** The owner UUID of village-owned recruits and workers, and the team leader of AI village factions. */
    public static final UUID FAKE_OWNER =
            UUID.nameUUIDFromBytes("village_recruits:village_owner".getBytes(StandardCharsets.UTF_8));

    /** Guards compound reads/writes of faction state that span several calls. */
    public static final Object FACTION_LOCK = new Object();

    /** Verbose console tracing of village decisions; set with -Dvillagerecruits.debug=true. */
    public static final boolean DEBUG = Boolean.getBoolean("villagerecruits.debug");

    /**
     * Every known village faction by id, in creation order. Filled when {@link VillageFactionSaveData}
     * is first read; the look-ups that get a level read it first.
     */
    public static final Map<String, VillageFaction> FACTIONS = new LinkedHashMap<>();

    /** Id of the Recruits recruit block, the table a village converts villagers at. */
    private static final ResourceLocation RECRUIT_BLOCK =
            ResourceLocation.fromNamespaceAndPath("recruits", "recruit_block");

    /** Persistent-data key that records the village faction of a recruit. */
    private static final String PD_FACTION = "VillageFactionID";

    /** The faction with this id, or null. */
    public static VillageFaction getFaction(String id) {
        if (id == null) return null;
        synchronized (FACTION_LOCK) {
            return FACTIONS.get(id);
        }
    }

    /** A snapshot of every faction, safe to iterate while factions are added or removed. */
    public static List<VillageFaction> getAllFactions() {
        synchronized (FACTION_LOCK) {
            return new ArrayList<>(FACTIONS.values());
        }
    }

    /** The faction with this id, created (and saved) when it does not exist yet. */
    public static VillageFaction getOrCreate(String id) {
        synchronized (FACTION_LOCK) {
            return FACTIONS.computeIfAbsent(id, VillageFaction::new);
        }
    }

    /** Main centre first, then the additional centres; nulls left out. */
    public static List<BlockPos> getAllCentersOfFaction(VillageFaction faction) {
        List<BlockPos> out = new ArrayList<>();
        if (faction == null) return out;
        if (faction.center != null) out.add(faction.center);
        for (BlockPos c : faction.additionalCenters) {
            if (c != null && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /**
     * The centre of {@code faction} nearest to {@code pos}: its own centres, plus the village
     * centres its claims hold (a conquered village counts before its centre was moved over).
     */
    public static BlockPos getNearestCenterOfFaction(ServerLevel level, VillageFaction faction, BlockPos pos) {
        if (faction == null || pos == null) return null;
        List<BlockPos> centers = getAllCentersOfFaction(faction);
        if (level != null && faction.id != null) {
            for (BlockPos c : VillageClaimIntegration.getCentersForFaction(level, faction.id)) {
                if (!centers.contains(c)) centers.add(c);
            }
        }
        return nearest(centers, pos);
    }

    /** The faction that has a centre nearest to {@code pos}, or null when no faction has one. */
    public static VillageFaction getNearestFaction(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        if (level != null) VillageFactionSaveData.get(level);
        VillageFaction best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillageFaction f : getAllFactions()) {
            for (BlockPos c : getAllCentersOfFaction(f)) {
                double d = c.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    best = f;
                }
            }
        }
        return best;
    }

    /**
     * The faction whose claim holds the village centre nearest to {@code pos}: the current owner
     * by claim, which after a conquest differs from the faction that founded the village.
     */
    public static VillageFaction getFactionOwningNearestCenter(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return null;
        String owner = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, String> e : VillageClaimIntegration.getAllCentersWithFactions(level).entrySet()) {
            double d = e.getKey().m_123331_(pos);
            if (d < bestDist) {
                bestDist = d;
                owner = e.getValue();
            }
        }
        return getFaction(owner);
    }

    /** The village faction of the player's scoreboard team, or null. */
    public static VillageFaction getFactionForPlayer(ServerPlayer player) {
        if (player == null) return null;
        Team team = player.m_5647_();
        return team == null ? null : getFaction(team.m_5758_());
    }

    /**
     * The village faction of a village-owned recruit: its team when that is a village faction,
     * else the faction recorded in its persistent data. A recruit hired by a player has none.
     */
    public static String getFactionOfRecruit(ServerLevel level, AbstractRecruitEntity recruit) {
        if (recruit == null) return null;
        UUID owner = recruit.getOwnerUUID();
        if (owner != null && !FAKE_OWNER.equals(owner)) return null;
        Team team = recruit.m_5647_();
        if (team != null && getFaction(team.m_5758_()) != null) {
            recruit.getPersistentData().m_128359_(PD_FACTION, team.m_5758_());
            return team.m_5758_();
        }
        String recorded = recruit.getPersistentData().m_128461_(PD_FACTION);
        if (recorded != null && !recorded.isEmpty() && getFaction(recorded) != null) return recorded;
        return null;
    }

    /** Puts the recruit on the faction's roster, creating the faction when needed. */
    public static void ensureEnrolled(ServerLevel level, String factionId, UUID recruit) {
        if (factionId == null || recruit == null) return;
        if (level != null) VillageFactionSaveData.get(level); // loaded before the first change
        boolean added;
        synchronized (FACTION_LOCK) {
            added = getOrCreate(factionId).recruits.add(recruit);
        }
        if (added && level != null) VillageFactionSaveData.get(level).m_77762_();
    }

    /** Takes the recruit off the faction's roster. */
    public static void removeRecruit(String factionId, UUID recruit, ServerLevel level) {
        if (level != null) VillageFactionSaveData.get(level);
        VillageFaction f = getFaction(factionId);
        if (f == null || recruit == null) return;
        boolean removed;
        synchronized (FACTION_LOCK) {
            removed = f.recruits.remove(recruit);
        }
        if (removed && level != null) VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * True for a faction run by the village itself: its Recruits team leader is {@link #FAKE_OWNER},
     * or, without a Recruits faction, a {@code village_} id.
     */
    public static boolean isAiVillageFaction(String factionId) {
        if (factionId == null || factionId.isEmpty()) return false;
        RecruitsFaction rf = VillageEnlistment.recruitsFactionOf(factionId);
        if (rf != null) return FAKE_OWNER.equals(rf.getTeamLeaderUUID());
        return factionId.startsWith("village_");
    }

    /** Villages live in the overworld only. */
    public static boolean isVillageDimensionAllowed(ServerLevel level) {
        return level != null && level.m_46472_() == Level.f_46428_;
    }

    /**
     * The recruit block nearest to {@code center} within {@code radius} blocks (a cube, loaded
     * chunks only), or null.
     */
    public static BlockPos findNearestRecruitBlock(ServerLevel level, BlockPos center, int radius) {
        if (level == null || center == null || radius <= 0) return null;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        int minY = Math.max(level.m_141937_(), center.m_123342_() - radius);
        int maxY = Math.min(level.m_151558_() - 1, center.m_123342_() + radius);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x++) {
            for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z++) {
                if (!level.m_46749_(p.m_122178_(x, center.m_123342_(), z))) continue;
                for (int y = minY; y <= maxY; y++) {
                    p.m_122178_(x, y, z);
                    if (!RECRUIT_BLOCK.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(p).m_60734_()))) continue;
                    double d = p.m_123331_(center);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Gives AI village factions whose scoreboard team shows no name (blank, or just the raw id)
     * the generated name of their village centre.
     */
    public static void healMissingNames(ServerLevel level) {
        if (level == null) return;
        VillageFactionSaveData.get(level);
        for (VillageFaction f : getAllFactions()) {
            if (f.id == null || f.center == null || f.specialType != null) continue;
            if (!isAiVillageFaction(f.id)) continue;
            PlayerTeam team = level.m_6188_().m_83489_(f.id);
            if (team == null) continue;
            String shown = team.m_83364_().getString();
            if (!shown.isBlank() && !shown.equals(f.id)) continue;
            team.m_83353_(Component.m_237113_(VillageNameGenerator.nameFor(f.center)));
        }
    }

    /** The caretaker leader name of a village faction: the name of its village. */
    public static String getVillageOwnerName(String factionId) {
        VillageFaction f = getFaction(factionId);
        BlockPos c = f == null ? null : (f.center != null ? f.center
                : (f.additionalCenters.isEmpty() ? null : f.additionalCenters.get(0)));
        if (c != null) return VillageNameGenerator.nameFor(c);
        return factionId == null ? "Village" : factionId;
    }

    /** Drops factions with nothing left: no centre, recruits, claim or Recruits faction. */
    public static void cleanupEmptyFactions(ServerLevel level) {
        if (level == null) return;
        VillageFactionSaveData.get(level);
        boolean dirty = false;
        synchronized (FACTION_LOCK) {
            Iterator<VillageFaction> it = FACTIONS.values().iterator();
            while (it.hasNext()) {
                VillageFaction f = it.next();
                if (!f.isCompletelyEmpty(level)) continue;
                it.remove();
                dirty = true;
                if (DEBUG) System.out.println("[VillageRecruits] removed empty faction " + f.id);
            }
        }
        if (dirty) VillageFactionSaveData.get(level).m_77762_();
    }

    /**
     * True when the faction builds its city on its own: AI villages do, player factions build
     * by hand.
     */
    public static boolean autoBuildsCity(VillageFaction faction) {
        if (faction == null || faction.id == null) return false;
        return isAiVillageFaction(faction.id);
    }

    /** How far from a tower a fresh recruit founds that tower's village (the nudge's table reach). */
    private static final int FOUND_RADIUS = 64;
    /** Chunks claimed around the centre chunk of a new village. */
    private static final int CLAIM_RADIUS_CHUNKS = 1;

    /**
     * A fresh recruit that no player owns and no faction holds (a villager converted at the recruit
     * table, a conscript, a materialised pending recruit) joins the village faction whose claim it
     * stands in; standing in unclaimed land near a tower, it first founds that tower's village.
     * Enrolled, it rolls the configured elite chance.
     */
    @SubscribeEvent
    public static void onRecruitJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !isVillageDimensionAllowed(level)) return;
        if (recruit.getOwnerUUID() != null || recruit.m_5647_() != null
                || recruit.getPersistentData().m_128441_(PD_FACTION)) return;
        String owner = VillageClaimIntegration.getFactionIdAt(level, recruit.m_20183_());
        if (owner == null) {
            BlockPos tower = nearestTower(recruit.m_20183_());
            if (tower == null || VillageClaimIntegration.getFactionIdAt(level, tower) != null) return;
            owner = found(level, tower);
        }
        PlayerTeam team = level.m_6188_().m_83489_(owner);
        if (getFaction(owner) == null || team == null) return;
        level.m_6188_().m_6546_(recruit.m_6302_(), team);
        recruit.getPersistentData().m_128359_(PD_FACTION, owner);
        ensureEnrolled(level, owner, recruit.m_20148_());
        EliteRecruitManager.maybeMakeElite(level, recruit);
    }

    /**
     * Founds the village of the tower at {@code center}: an AI village faction {@code village_x_z}
     * run by {@link #FAKE_OWNER}, its scoreboard team and Recruits faction named after the village,
     * a Recruits claim over the centre chunk and its neighbours; a tower ordered from the map is
     * instead claimed as a further centre of the faction that ordered it. Returns the faction id.
     */
    public static String found(ServerLevel level, BlockPos center) {
        // A tower ordered from the map founds a further village of the faction that ordered it.
        String orderedBy = com.example.villagerecruits.world.RemoteTowerActivation.orderedBy(center);
        String id = orderedBy != null ? orderedBy : "village_" + center.m_123341_() + "_" + center.m_123343_();
        String name = VillageNameGenerator.nameFor(center);
        if (orderedBy == null) {
            Scoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83489_(id) != null ? sb.m_83489_(id) : sb.m_83492_(id);
            team.m_83353_(Component.m_237113_(name));
            FactionEvents.recruitsFactionManager.addFaction(new RecruitsFaction(id, name, FAKE_OWNER, name, null));
        }
        ChunkPos c = new ChunkPos(center);
        RecruitsClaim claim = new RecruitsClaim(name, id, c);
        for (int dx = -CLAIM_RADIUS_CHUNKS; dx <= CLAIM_RADIUS_CHUNKS; dx++) {
            for (int dz = -CLAIM_RADIUS_CHUNKS; dz <= CLAIM_RADIUS_CHUNKS; dz++) {
                claim.addChunk(new ChunkPos(c.f_45578_ + dx, c.f_45579_ + dz));
            }
        }
        RecruitsClaimSaveData.get(level).addClaim(claim);
        VillageFactionSaveData.get(level);
        synchronized (FACTION_LOCK) {
            if (orderedBy == null) getOrCreate(id).center = center.m_7949_();
            else getOrCreate(id).addCenterIfAbsent(center.m_7949_());
        }
        VillageFactionSaveData.get(level).m_77762_();
        VillageClaimIntegration.invalidateClaimVillageCache();
        return id;
    }

    /** The centre of the recorded tower nearest to {@code pos} within {@link #FOUND_RADIUS}, or null. */
    private static BlockPos nearestTower(BlockPos pos) {
        List<BlockPos> towers = new ArrayList<>();
        for (TowerFootprint.Print p : TowerFootprint.BY_CENTER.values()) {
            // The tower was placed centred on its centre: origin + half the size.
            BlockPos c = new BlockPos(p.minX() + p.sizeX() / 2, p.baseY(), p.minZ() + p.sizeZ() / 2);
            if (Math.abs(c.m_123341_() - pos.m_123341_()) <= FOUND_RADIUS
                    && Math.abs(c.m_123343_() - pos.m_123343_()) <= FOUND_RADIUS) towers.add(c);
        }
        return nearest(towers, pos);
    }

    private static BlockPos nearest(List<BlockPos> centers, BlockPos pos) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos c : centers) {
            double d = c.m_123331_(pos);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }
}
