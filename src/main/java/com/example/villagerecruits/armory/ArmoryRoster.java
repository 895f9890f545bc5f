package com.example.villagerecruits.armory;

import com.example.villagerecruits.data.CommanderSaveData;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.npcgroups.VillageNPCGroupManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Live-roster enumeration for the armory screen.
 */
public final class ArmoryRoster {

    private ArmoryRoster() {}

    /**
     * The faction's live, governable recruits in this level, plus its live commanders.
     * Duplicates are folded (a recruit can reach us through both the faction list and
     * the commander records).
     */
    public static List<AbstractRecruitEntity> live(ServerLevel level, VillageFaction faction) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        if (level == null || faction == null) return out;
        // A UUID is marked seen before it is resolved. One already rejected from the recruit list
        // is not retried as a commander.
        Set<UUID> seen = new HashSet<>();

        // The faction's recruit list.
        for (UUID uuid : faction.recruits) {
            if (uuid == null || !seen.add(uuid)) continue;
            AbstractRecruitEntity recruit = EquipmentPriority.liveRecruit(level, uuid);
            if (recruit != null && governs(recruit)) out.add(recruit);
        }

        // Commanders recorded at each of the faction's centers.
        for (BlockPos center : VillageFactionManager.getAllCentersOfFaction(faction)) {
            if (center == null) continue;
            for (CommanderSaveData.Rec rec : CommanderSaveData.records(VillageFaction.centerKey(center))) {
                if (rec == null || rec.uuid == null || !seen.add(rec.uuid)) continue;
                AbstractRecruitEntity commander = EquipmentPriority.liveRecruit(level, rec.uuid);
                // Commanders are added without the governs() check, so owned or non-soldier
                // commanders still appear.
                if (commander != null) out.add(commander);
            }
        }
        return out;
    }

    /**
     * Governed means not a non-soldier and either unowned or owned by the faction's placeholder
     * owner.
     */
    private static boolean governs(AbstractRecruitEntity recruit) {
        if (VillageNPCGroupManager.isNonSoldierRecruit(recruit)) return false;
        UUID owner = null;
        // A failing owner lookup leaves owner null, which counts as governed.
        try { owner = recruit.getOwnerUUID(); } catch (Throwable ignored) {}
        return owner == null || owner.equals(VillageFactionManager.FAKE_OWNER);
    }
}
