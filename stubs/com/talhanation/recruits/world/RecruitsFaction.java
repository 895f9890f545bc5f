// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsFaction: a faction's id, display name, leader, members and banner.
package com.talhanation.recruits.world;

import com.talhanation.recruits.config.RecruitsServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A Recruits faction; its string id is also its scoreboard team name. */
public class RecruitsFaction {
    private final String stringID;
    private String teamDisplayName;
    private UUID teamLeaderUUID;
    private String teamLeaderName;
    private CompoundTag banner;
    private final List<RecruitsPlayerInfo> members = new ArrayList<>();
    /** Number of players in the faction, as Recruits counts them. */
    private int players;

    /** Creates a faction with the given id, display name, leader and banner. */
    public RecruitsFaction(String stringID, String teamDisplayName, UUID teamLeaderUUID, String teamLeaderName,
                           CompoundTag banner) {
        this.stringID = stringID;
        this.teamDisplayName = teamDisplayName;
        this.teamLeaderUUID = teamLeaderUUID;
        this.teamLeaderName = teamLeaderName;
        this.banner = banner;
    }

    /** The faction id (its scoreboard team name). */
    public String getStringID() {
        return stringID;
    }

    /** The name shown to players. */
    public String getTeamDisplayName() {
        return teamDisplayName;
    }

    /** The leader's UUID. */
    public UUID getTeamLeaderUUID() {
        return teamLeaderUUID;
    }

    /** Sets the leader's UUID. */
    public void setTeamLeaderID(UUID uuid) {
        this.teamLeaderUUID = uuid;
    }

    /** The leader's name. */
    public String getTeamLeaderName() {
        return teamLeaderName;
    }

    /** Sets the leader's name. */
    public void setTeamLeaderName(String name) {
        this.teamLeaderName = name;
    }

    /** The banner item's NBT; may be null. */
    public CompoundTag getBanner() {
        return banner;
    }

    /** The members. */
    public List<RecruitsPlayerInfo> getMembers() {
        return members;
    }

    /** Adds a member, replacing an earlier entry of the same player. */
    public void addMember(UUID uuid, String name) {
        members.removeIf(m -> m.getUUID().equals(uuid));
        members.add(new RecruitsPlayerInfo(uuid, name));
    }

    /** Removes the member with the given name. */
    public void removeMember(String name) {
        members.removeIf(m -> name.equals(m.getName()));
    }

    /** Raises (or, negative, lowers) the player count. */
    public void addPlayer(int count) {
        this.players += count;
    }

    /** True while the player count is under the server's limit (0 = no limit). */
    public boolean canAddPlayer() {
        int max = RecruitsServerConfig.MaxPlayersInFaction.get();
        return max <= 0 || players < max;
    }
}
