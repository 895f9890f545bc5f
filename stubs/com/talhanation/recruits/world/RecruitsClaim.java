// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsClaim: a named set of chunks owned by a faction, with a centre chunk.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** A faction's land claim. */
public class RecruitsClaim {
    private final String name;
    private String ownerFactionStringID;
    private final ChunkPos center;
    private final List<ChunkPos> claimedChunks = new ArrayList<>();

    /** Creates a claim of the given faction made of its centre chunk. */
    public RecruitsClaim(String name, String ownerFactionStringID, ChunkPos center) {
        this.name = name;
        this.ownerFactionStringID = ownerFactionStringID;
        this.center = center;
        this.claimedChunks.add(center);
    }

    /** The claim's name. */
    public String getName() {
        return name;
    }

    /** The owning faction's id. */
    public String getOwnerFactionStringID() {
        return ownerFactionStringID;
    }

    /** Hands the claim to another faction. */
    public void setOwnerFaction(RecruitsFaction faction) {
        this.ownerFactionStringID = faction.getStringID();
    }

    /** The centre chunk. */
    public ChunkPos getCenter() {
        return center;
    }

    /** The claimed chunks, centre included. */
    public List<ChunkPos> getClaimedChunks() {
        return claimedChunks;
    }

    /** Adds a chunk to the claim. */
    public void addChunk(ChunkPos chunk) {
        if (!containsChunk(chunk)) claimedChunks.add(chunk);
    }

    /** True when the chunk belongs to the claim. */
    public boolean containsChunk(ChunkPos chunk) {
        return claimedChunks.contains(chunk);
    }
}
