package com.example.villagerecruits.npcgroups;

import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.faction.VillageNameGenerator;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.CommanderEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * The commanders of the village centres. A faction's commander recruit is recorded at its centre
 * in {@link CommanderSaveData} (flags {@code VR_Commander} and {@code VR_CmdCenter}); the tick
 * keeps each record's last position, unload and death times up to date, forgets the long dead
 * and the records of centres that no longer belong to anyone. Commanders lead on their own, so
 * the garrison goals and the group push leave them (and groups they lead) alone.
 */
public final class VillageCommanderManager {

    private VillageCommanderManager() {}

    private static final String PD_COMMANDER = "VR_Commander";
    private static final String PD_CENTER = "VR_CmdCenter";
    /** A dead commander's record is kept this long (one day) for the diagnosis. */
    private static final long FORGET_DEAD_AFTER = 24000L;

    /** Living recorded commanders, refreshed by the tick. */
    private static final Set<UUID> COMMANDERS = new HashSet<>();

    /** True when the recruit is a recorded commander. */
    public static boolean isCommanderArmy(UUID recruit) {
        return recruit != null && COMMANDERS.contains(recruit);
    }

    /** Ids of the groups led by a recorded commander, refreshed by the tick. */
    private static final Set<String> LED_GROUPS = new HashSet<>();

    /** True when the group with this id is led by a recorded commander. */
    public static boolean managesGroup(String groupID) {
        return groupID != null && LED_GROUPS.contains(groupID);
    }

    /** Takes the recruit off every commander record and clears its commander flag. */
    public static void releaseFromCommander(ServerLevel level, AbstractRecruitEntity recruit) {
        if (level == null || recruit == null) return;
        CommanderSaveData.get(level);
        UUID id = recruit.m_20148_();
        boolean changed = false;
        for (List<CommanderSaveData.Rec> recs : CommanderSaveData.BY_CENTER.values()) {
            changed |= recs.removeIf(r -> id.equals(r.uuid));
        }
        recruit.getPersistentData().m_128473_(PD_COMMANDER);
        COMMANDERS.remove(id);
        if (changed) CommanderSaveData.markDirty(level);
    }

    /** Every 20 ticks: adopt the factions' commanders and bring the records up to date. */
    public static void tick(ServerLevel level) {
        CommanderSaveData.get(level);
        long now = level.m_46467_();
        boolean dirty = adopt(level);

        Set<Long> owned = new HashSet<>();
        for (VillageFaction f : VillageFactionManager.getAllFactions()) {
            for (BlockPos c : VillageFactionManager.getAllCentersOfFaction(f)) {
                if (c != null) owned.add(VillageFaction.centerKey(c));
            }
        }
        COMMANDERS.clear();
        Iterator<Map.Entry<Long, List<CommanderSaveData.Rec>>> centres = CommanderSaveData.BY_CENTER.entrySet().iterator();
        while (centres.hasNext()) {
            Map.Entry<Long, List<CommanderSaveData.Rec>> entry = centres.next();
            if (!owned.contains(entry.getKey())) {
                centres.remove();
                dirty = true;
                continue;
            }
            Iterator<CommanderSaveData.Rec> it = entry.getValue().iterator();
            while (it.hasNext()) {
                CommanderSaveData.Rec r = it.next();
                if (r.uuid == null) { it.remove(); dirty = true; continue; }
                Entity e = level.m_8791_(r.uuid);
                if (e instanceof AbstractRecruitEntity c && c.m_6084_()) {
                    long pos = c.m_20183_().m_121878_();
                    if (pos != r.lastPos || r.unloadedSince != 0L || r.deadSince != 0L) dirty = true;
                    r.lastPos = pos;
                    r.unloadedSince = 0L;
                    r.deadSince = 0L;
                    COMMANDERS.add(r.uuid);
                } else if (e != null || (r.lastPos != 0L && level.m_46749_(BlockPos.m_122022_(r.lastPos)))) {
                    // Loaded but dead, or missing where it was last seen: it died.
                    if (r.deadSince == 0L) { r.deadSince = now; dirty = true; }
                } else if (r.unloadedSince == 0L) {
                    r.unloadedSince = now;
                    dirty = true;
                }
                if (r.deadSince != 0L && now - r.deadSince > FORGET_DEAD_AFTER) {
                    it.remove();
                    dirty = true;
                } else if (r.deadSince == 0L) {
                    COMMANDERS.add(r.uuid); // unloaded commanders still command
                }
            }
        }
        LED_GROUPS.clear();
        for (VillageNPCGroupManager.NPCGroup g : VillageNPCGroupManager.getAllGroups(level).values()) {
            if (g.leader != null && COMMANDERS.contains(g.leader)) LED_GROUPS.add(g.groupID);
        }
        if (dirty) CommanderSaveData.markDirty(level);
    }

    /** Records every loaded faction commander not yet recorded at its centre. */
    private static boolean adopt(ServerLevel level) {
        boolean dirty = false;
        for (Entity e : level.m_142646_().m_142273_()) {
            if (!(e instanceof AbstractRecruitEntity r) || !r.m_6084_()) continue;
            CompoundTag pd = r.getPersistentData();
            if (!(r instanceof CommanderEntity) && !pd.m_128471_(PD_COMMANDER)) continue;
            String factionId = pd.m_128461_("VillageFactionID");
            if (factionId.isEmpty()) continue;
            VillageFaction f = VillageFactionManager.getFaction(factionId);
            if (f == null) continue;
            UUID owner = r.getOwnerUUID();
            if (owner != null && !owner.equals(VillageFactionManager.FAKE_OWNER)) continue; // a player's own
            long key;
            if (pd.m_128441_(PD_CENTER)) {
                key = pd.m_128454_(PD_CENTER);
            } else {
                BlockPos c = VillageFactionManager.getNearestCenterOfFaction(level, f, r.m_20183_());
                if (c == null) continue;
                key = VillageFaction.centerKey(c);
            }
            List<CommanderSaveData.Rec> recs = CommanderSaveData.records(key);
            boolean known = false;
            for (CommanderSaveData.Rec rec : recs) {
                if (r.m_20148_().equals(rec.uuid)) { known = true; break; }
            }
            if (known) continue;
            int index = 0;
            for (CommanderSaveData.Rec rec : recs) index = Math.max(index, rec.index + 1);
            CommanderSaveData.Rec rec = new CommanderSaveData.Rec(r.m_20148_(), index, 0L);
            rec.lastPos = r.m_20183_().m_121878_();
            recs.add(rec);
            pd.m_128379_(PD_COMMANDER, true);
            pd.m_128356_(PD_CENTER, key);
            // A commander leads on its own: out of the garrison group.
            VillageNPCGroupManager.removeFromAllGroups(level, r.m_20148_());
            VillageNPCGroupManager.removeVillageMovementGoals(r);
            dirty = true;
        }
        return dirty;
    }

    /** Chat lines describing the commanders recorded at {@code center}. */
    public static List<String> diagnose(ServerLevel level, VillageFaction faction, BlockPos center) {
        List<String> out = new ArrayList<>();
        long now = level.m_46467_();
        String name = VillageNameGenerator.nameFor(center);
        List<CommanderSaveData.Rec> recs = CommanderSaveData.recordsIfPresent(VillageFaction.centerKey(center));
        out.add("§6" + name + " §7centre [" + center.m_123341_() + ", " + center.m_123343_() + "]: §f"
                + recs.size() + " commander record" + (recs.size() == 1 ? "" : "s"));
        VillageNPCGroupManager.NPCGroup g = VillageNPCGroupManager.findVillageGroupNear(level, faction.id, center, 64.0);
        if (g != null) {
            out.add("§7  garrison: " + g.members.size() + " members"
                    + (managesGroup(g.groupID) ? ", led by a commander" : ""));
        }
        for (CommanderSaveData.Rec r : recs) {
            StringBuilder sb = new StringBuilder("§7  #").append(r.index).append(' ')
                    .append(r.uuid == null ? "?" : r.uuid.toString().substring(0, 8)).append(": ");
            Entity e = r.uuid == null ? null : level.m_8791_(r.uuid);
            if (e instanceof AbstractRecruitEntity c && c.m_6084_()) {
                BlockPos p = c.m_20183_();
                sb.append("§aalive §7at ").append(p.m_123341_()).append(' ').append(p.m_123342_()).append(' ')
                        .append(p.m_123343_()).append(", ").append((int) Math.sqrt(p.m_123331_(center))).append(" blocks out");
            } else if (r.deadSince != 0L) {
                sb.append("§cdead §7for ").append((now - r.deadSince) / 20L).append(" s");
            } else if (r.unloadedSince != 0L) {
                BlockPos p = BlockPos.m_122022_(r.lastPos);
                sb.append("§eunloaded §7for ").append((now - r.unloadedSince) / 20L).append(" s, last at ")
                        .append(p.m_123341_()).append(' ').append(p.m_123343_());
            } else {
                sb.append("§8not seen yet");
            }
            out.add(sb.toString());
        }
        return out;
    }
}
