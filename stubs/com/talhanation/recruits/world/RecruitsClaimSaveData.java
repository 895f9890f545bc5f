// Stand-in for Recruits' com.talhanation.recruits.world.RecruitsClaimSaveData: a level's claims, kept as saved data.
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** The claims of a level. */
public class RecruitsClaimSaveData extends SavedData {
    private static final String NAME = "recruits_claims";
    private final List<RecruitsClaim> claims = new ArrayList<>();

    /** The claims of the level, created empty on first use. */
    public static RecruitsClaimSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(RecruitsClaimSaveData::load, RecruitsClaimSaveData::new, NAME);
    }

    /** All claims. */
    public List<RecruitsClaim> getAllClaims() {
        return claims;
    }

    /** The claim holding the chunk, or null. */
    public RecruitsClaim getClaim(ChunkPos chunk) {
        for (RecruitsClaim claim : claims) {
            if (claim.containsChunk(chunk)) return claim;
        }
        return null;
    }

    /** Adds a claim. */
    public void addClaim(RecruitsClaim claim) {
        claims.add(claim);
        m_77762_();
    }

    /** save: writes every claim with its name, owner, centre and chunks. */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RecruitsClaim claim : claims) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("name", claim.getName());
            c.m_128359_("owner", claim.getOwnerFactionStringID());
            c.m_128365_("center", chunkTag(claim.getCenter()));
            ListTag chunks = new ListTag();
            for (ChunkPos chunk : claim.getClaimedChunks()) chunks.add(chunkTag(chunk));
            c.m_128365_("chunks", chunks);
            list.add(c);
        }
        tag.m_128365_("claims", list);
        return tag;
    }

    private static RecruitsClaimSaveData load(CompoundTag tag) {
        RecruitsClaimSaveData data = new RecruitsClaimSaveData();
        ListTag list = tag.m_128437_("claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            RecruitsClaim claim = new RecruitsClaim(c.m_128461_("name"), c.m_128461_("owner"),
                    chunkOf(c.m_128469_("center")));
            ListTag chunks = c.m_128437_("chunks", Tag.TAG_COMPOUND);
            for (int j = 0; j < chunks.size(); j++) claim.addChunk(chunkOf(chunks.m_128728_(j)));
            data.claims.add(claim);
        }
        return data;
    }

    private static CompoundTag chunkTag(ChunkPos chunk) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("x", chunk.f_45578_);
        t.m_128405_("z", chunk.f_45579_);
        return t;
    }

    private static ChunkPos chunkOf(CompoundTag t) {
        return new ChunkPos(t.m_128451_("x"), t.m_128451_("z"));
    }
}
