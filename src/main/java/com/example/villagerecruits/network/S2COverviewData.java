package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S -> C: the war-room overview of the viewer's faction, the answer to {@link C2SRequestOverview}:
 * each of its villages with garrison and population, the faction's material stock, and where it
 * stands with every other faction. Counts are bounded on decode; a bad frame decodes invalid and
 * is ignored.
 */
public class S2COverviewData {

    private static final int MAX_VILLAGES = 256;
    private static final int MAX_STOCK = 64;
    private static final int MAX_RELATIONS = 256;

    /** One village of the faction: its centre, capital flag, recruits, ledgered population and cap. */
    public record Village(BlockPos center, boolean capital, int recruits, int population, int cap) {}

    /** Another faction and the viewer's relation to it ({@link Marker} REL_* constants). */
    public record Relation(String factionId, byte relation) {}

    /** The viewer's faction id; empty when the viewer is in none. */
    public final String factionId;
    public final List<Village> villages;
    /** Stock key -> units the faction can spend. */
    public final Map<String, Integer> stock;
    public final List<Relation> relations;
    public final boolean valid;

    public S2COverviewData(String factionId, List<Village> villages, Map<String, Integer> stock,
                           List<Relation> relations) {
        this(factionId, villages, stock, relations, true);
    }

    private S2COverviewData(String factionId, List<Village> villages, Map<String, Integer> stock,
                            List<Relation> relations, boolean valid) {
        this.factionId = factionId == null ? "" : factionId;
        this.villages = villages;
        this.stock = stock;
        this.relations = relations;
        this.valid = valid;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(factionId);
        buf.m_130130_(villages.size());
        for (Village v : villages) {
            buf.m_130064_(v.center());
            buf.writeBoolean(v.capital());
            buf.m_130130_(Math.max(0, v.recruits()));
            buf.m_130130_(Math.max(0, v.population()));
            buf.m_130130_(v.cap() + 1);   // shifted so an unknown cap of -1 encodes as 0
        }
        buf.m_130130_(stock.size());
        for (Map.Entry<String, Integer> e : stock.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130130_(Math.max(0, e.getValue()));
        }
        buf.m_130130_(relations.size());
        for (Relation r : relations) {
            buf.m_130070_(r.factionId());
            buf.writeByte(r.relation());
        }
    }

    public static S2COverviewData decode(FriendlyByteBuf buf) {
        try {
            String factionId = buf.m_130277_();
            int vn = count(buf, MAX_VILLAGES);
            List<Village> villages = new ArrayList<>(vn);
            for (int i = 0; i < vn; i++) {
                villages.add(new Village(buf.m_130135_(), buf.readBoolean(),
                        buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1));
            }
            int sn = count(buf, MAX_STOCK);
            Map<String, Integer> stock = new LinkedHashMap<>();
            for (int i = 0; i < sn; i++) {
                stock.put(buf.m_130277_(), buf.m_130242_());
            }
            int rn = count(buf, MAX_RELATIONS);
            List<Relation> relations = new ArrayList<>(rn);
            for (int i = 0; i < rn; i++) {
                relations.add(new Relation(buf.m_130277_(), buf.readByte()));
            }
            return new S2COverviewData(factionId, villages, stock, relations);
        } catch (RuntimeException e) {
            return new S2COverviewData("", List.of(), Map.of(), List.of(), false);
        }
    }

    private static int count(FriendlyByteBuf buf, int max) {
        int n = buf.m_130242_();
        if (n < 0 || n > max) throw new IllegalStateException("bad count " + n);
        return n;
    }

    public static void handle(S2COverviewData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            if (!msg.valid) return;   // decoded invalid: keep the previous overview
            VRClientCache.overview = msg;
        });
        ctx.setPacketHandled(true);
    }
}
