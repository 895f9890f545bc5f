/*
 * Client-to-server message that carries a set of recruit group UUIDs for a rally. The server
 * passes them, together with the sender, to RecruitRallyManager.request. Both encode and decode
 * cap the set at MAX_GROUPS entries, so the count on the wire matches the UUIDs that follow it.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.rally.RecruitRallyManager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * "Rally your recruits". Carries the selected group IDs (at most {@code MAX_GROUPS}) and
 * hands them to {@link RecruitRallyManager} on the server.
 */
public class C2SRallyRecruits {

    private static final int MAX_GROUPS = 64;

    private final Set<UUID> groups;

    public C2SRallyRecruits(Set<UUID> groups) {
        this.groups = groups;
    }

    public void encode(FriendlyByteBuf buf) {
        // The count is capped before the loop so it equals the number of UUIDs written. With 70
        // groups, 64 is written and the loop stops after the 64th.
        buf.m_130130_(Math.min(groups.size(), MAX_GROUPS));
        int n = 0;
        for (UUID g : groups) {
            if (n++ >= MAX_GROUPS) break;
            buf.m_130077_(g);
        }
    }

    public static C2SRallyRecruits decode(FriendlyByteBuf buf) {
        // A negative or oversized count read from the buffer is clamped to 0..64. The
        // LinkedHashSet keeps the sent order and drops duplicate UUIDs.
        int count = Math.max(0, Math.min(MAX_GROUPS, buf.m_130242_()));
        Set<UUID> groups = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) groups.add(buf.m_130259_());
        return new C2SRallyRecruits(groups);
    }

    public static void handle(C2SRallyRecruits msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            // Passes the sender and the decoded groups with no filtering here.
            RecruitRallyManager.request(sp, msg.groups);
        });
        ctx.setPacketHandled(true);
    }
}
