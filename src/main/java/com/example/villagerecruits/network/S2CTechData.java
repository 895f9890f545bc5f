/*
 * Sends the faction's whole tech-tree state to the client in one packet: node rows with their
 * flags and costs, running research jobs, slot count and hint, the stock map and whether a starter
 * can be taken. encode and decode share a fixed field order that differs from the constructor's
 * parameter order, with starterAvailable placed between the rows and the slot count. handle copies
 * every field into VRClientCache on the main thread and sets hasTech.
 */
package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Full tech-tree state from server to client: one {@link Row} per node with
 * its flags and per-resource cost, the running research {@link Job}s, the
 * slot count and the faction stock.
 */
public class S2CTechData {

    public final boolean          treeEnabled;
    public final List<Row>        rows;
    public final List<Job>        jobs;
    public final int              slots;
    /**
     * Never null after construction: the constructor stores a null hint as an empty string before
     * encode writes it.
     */
    public final String           slotHint;
    /**
     * Resource name to amount; decode rebuilds it as a LinkedHashMap, so the client keeps the
     * order in which the server's map was iterated when written.
     */
    public final Map<String, Integer> stock;
    /** Whether a starter can currently be accepted. */
    public final boolean          starterAvailable;

    /**
     * decode reads the thirteen components in declaration order, which is also the order encode
     * writes them.
     */
    public record Row(
            String key,
            int    level,
            boolean disabledByOwner,
            boolean bannedByAdmin,
            boolean prereqsMet,            // upstream already cleared
            boolean affordable,            // stock covers full cost
            int costWood, int costStone, int costSand,
            int costWool, int costIngots, int researchPoints,
            boolean starterEligible        // eligible for the stage's starter discount
    ) {}

    /**
     * etaTicks may be -1; encode and decode shift it by one on the wire.
     */
    public record Job(int slot, String key, int progress, int required, int etaTicks) {}

    public S2CTechData(boolean treeEnabled, List<Row> rows, List<Job> jobs,
                       int slots, String slotHint,
                       Map<String, Integer> stock,
                       boolean starterAvailable) {
        this.treeEnabled       = treeEnabled;
        this.rows              = rows;
        this.jobs              = jobs;
        this.slots             = slots;
        this.slotHint          = slotHint == null ? "" : slotHint;
        this.stock             = stock;
        this.starterAvailable  = starterAvailable;
    }

    /**
     * Writes rows, starterAvailable, slots, slotHint, jobs, then stock; decode reads the same
     * sequence, so moving a field means changing both methods.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(treeEnabled);
        buf.m_130130_(rows.size());
        for (Row r : rows) {
            buf.m_130070_(r.key());
            buf.m_130130_(r.level());
            buf.writeBoolean(r.disabledByOwner());
            buf.writeBoolean(r.bannedByAdmin());
            buf.writeBoolean(r.prereqsMet());
            buf.writeBoolean(r.affordable());
            buf.m_130130_(r.costWood());
            buf.m_130130_(r.costStone());
            buf.m_130130_(r.costSand());
            buf.m_130130_(r.costWool());
            buf.m_130130_(r.costIngots());
            buf.m_130130_(r.researchPoints());
            buf.writeBoolean(r.starterEligible());
        }
        buf.writeBoolean(starterAvailable);
        buf.m_130130_(slots);
        buf.m_130070_(slotHint);
        buf.m_130130_(jobs.size());
        for (Job j : jobs) {
            buf.m_130130_(j.slot());
            // A null job key goes out as an empty string, so the decoded Job never holds null
            // there.
            buf.m_130070_(j.key() == null ? "" : j.key());
            buf.m_130130_(j.progress());
            buf.m_130130_(j.required());
            buf.m_130130_(j.etaTicks() + 1); // +1 so an eta of -1 is sent as 0
        }
        buf.m_130130_(stock.size());
        for (Map.Entry<String, Integer> e : stock.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130130_(e.getValue());
        }
    }

    /**
     * Mirrors encode field for field; each list is sized from the count read just before it.
     */
    public static S2CTechData decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int count = buf.m_130242_();
        List<Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(new Row(
                    buf.m_130277_(), buf.m_130242_(),
                    buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean()
            ));
        }
        // starterAvailable is read here, right after the rows, because that is where encode puts
        // it, although the constructor takes it last.
        boolean starter = buf.readBoolean();
        int slots = buf.m_130242_();
        String slotHint = buf.m_130277_();
        int jobCount = buf.m_130242_();
        List<Job> jobs = new ArrayList<>(jobCount);
        for (int i = 0; i < jobCount; i++) {
            // The final read subtracts 1 to undo encode's shift: 201 on the wire becomes an eta of
            // 200, and 0 becomes -1.
            jobs.add(new Job(buf.m_130242_(), buf.m_130277_(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_() - 1));
        }
        int stockCount = buf.m_130242_();
        Map<String, Integer> stock = new java.util.LinkedHashMap<>();
        for (int i = 0; i < stockCount; i++) {
            stock.put(buf.m_130277_(), buf.m_130242_());
        }
        return new S2CTechData(enabled, rows, jobs, slots, slotHint, stock, starter);
    }

    /**
     * Every tech field of the cache is overwritten on the main thread; hasTech becomes true with
     * the first packet and this handler never sets it back.
     */
    public static void handle(S2CTechData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.techRows          = msg.rows;
            VRClientCache.techTreeEnabled   = msg.treeEnabled;
            VRClientCache.techJobs          = msg.jobs;
            VRClientCache.techSlots         = msg.slots;
            VRClientCache.techSlotHint      = msg.slotHint;
            VRClientCache.techStock         = msg.stock;
            VRClientCache.techStarterAvailable = msg.starterAvailable;
            VRClientCache.hasTech           = true;
        });
        ctx.setPacketHandled(true);
    }
}
