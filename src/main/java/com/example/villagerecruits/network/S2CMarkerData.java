/*
 * Carries the client's map markers from server to client in one packet: zone markers, live battle
 * markers and convoy markers, each list written as a count followed by its entries. encode and
 * decode must walk the same three lists in the same field order, because nothing on the wire
 * labels a field. On receipt, handle swaps all three lists into VRClientCache on the main thread,
 * replacing what the client held before rather than merging with it.
 */
package com.example.villagerecruits.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CMarkerData {

    /**
     * Private, unlike the other two lists; handle is where it leaves this class, copied into
     * VRClientCache.markers.
     */
    private final List<Marker> markers;
    public final List<Marker.BattleMarker> battles;
    public final List<Marker.ConvoyMarker> convoys;

    /* Zone markers only; battle and convoy lists are sent empty. */
    public S2CMarkerData(List<Marker> markers) {
        // The client cache replaces all three lists on receipt, so a packet built through this
        // constructor clears any battle and convoy markers the client was showing.
        this(markers, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Zone markers together with live-battle and convoy markers.
     */
    public S2CMarkerData(List<Marker> markers,
                         List<Marker.BattleMarker> battles,
                         List<Marker.ConvoyMarker> convoys) {
        // The lists are stored as given, not copied, so any change made to them before encode runs
        // is what gets sent.
        this.markers = markers;
        this.battles = battles;
        this.convoys = convoys;
    }

    /**
     * Writes zones, then battles, then convoys, each section headed by its size; decode reads the
     * same order back, so a new field has to be added at the same position in both methods.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(markers.size());
        for (Marker m : markers) {
            buf.m_130064_(m.center);
            buf.m_130070_(m.factionId);
            /* recruitCount is a VarInt so large counts don't overflow a byte. */
            buf.m_130130_(m.recruitCount);
            buf.writeByte(m.relation);
            buf.writeBoolean(m.capital);
            buf.writeBoolean(m.stale);
            // A negative age is sent as 0, for example -3 goes out as 0.
            buf.m_130130_(Math.max(0, m.secondsSinceSeen));
        }
        buf.m_130130_(battles.size());
        for (Marker.BattleMarker b : battles) {
            buf.m_130064_(b.site());
            buf.m_130070_(b.attackerFactionId());
            buf.m_130070_(b.defenderFactionId());
            buf.writeBoolean(b.battlefield());
            // Head counts below zero are clamped to 0 before writing, so the client never reads a
            // negative fighter count.
            buf.m_130130_(Math.max(0, b.attackers()));
            buf.m_130130_(Math.max(0, b.defenders()));
            buf.m_130130_(Math.max(0, b.attackersStart()));
            buf.m_130130_(Math.max(0, b.defendersStart()));
            buf.writeBoolean(b.attackersRouted());
            buf.writeBoolean(b.defendersRouted());
            buf.writeBoolean(b.armour());
        }
        buf.m_130130_(convoys.size());
        for (Marker.ConvoyMarker c : convoys) {
            buf.m_130064_(c.at());
            buf.m_130070_(c.ownerFactionId());
            buf.m_130070_(c.destFactionId());
            buf.m_130064_(c.destination());
            buf.m_130070_(c.cargo());
            buf.m_130130_(Math.max(0, c.guards()));
            // Progress is clamped into 0..100 before writing: 140 goes out as 100 and -5 as 0.
            buf.m_130130_(Math.max(0, Math.min(100, c.progress())));
            buf.writeByte(c.relation());
            buf.writeBoolean(c.owned());
            buf.writeBoolean(c.escorted());
        }
    }

    /**
     * Reads the zone, battle and convoy sections in the order encode wrote them; each section's
     * count sets how many entries are read after it.
     */
    public static S2CMarkerData decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<Marker> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            BlockPos center      = buf.m_130135_();
            String   factionId   = buf.m_130277_();
            int      count       = buf.m_130242_();  // matches writeVarInt
            byte     rel         = buf.readByte();
            boolean  capital     = buf.readBoolean();
            boolean  stale       = buf.readBoolean();
            int      seenAgo     = buf.m_130242_();
            list.add(new Marker(center, factionId, count, rel, capital, stale, seenAgo));
        }
        int bn = buf.m_130242_();
        // Math.max keeps a negative count from reaching the ArrayList constructor, which would
        // throw; with such a count the loop below does not run and the list stays empty.
        List<Marker.BattleMarker> battles = new ArrayList<>(Math.max(0, bn));
        for (int i = 0; i < bn; i++) {
            // Java evaluates constructor arguments left to right, so the reads happen in
            // record-component order, which has to match the write order in encode.
            battles.add(new Marker.BattleMarker(
                    buf.m_130135_(),             // site
                    buf.m_130277_(),             // attackerFactionId
                    buf.m_130277_(),             // defenderFactionId
                    buf.readBoolean(),           // battlefield
                    buf.m_130242_(),             // attackers
                    buf.m_130242_(),             // defenders
                    buf.m_130242_(),             // attackersStart
                    buf.m_130242_(),             // defendersStart
                    buf.readBoolean(),           // attackersRouted
                    buf.readBoolean(),           // defendersRouted
                    buf.readBoolean()            // armour
            ));
        }
        int cn = buf.m_130242_();
        List<Marker.ConvoyMarker> convoys = new ArrayList<>(Math.max(0, cn));
        for (int i = 0; i < cn; i++) {
            convoys.add(new Marker.ConvoyMarker(
                    buf.m_130135_(),      // at
                    buf.m_130277_(),      // ownerFactionId
                    buf.m_130277_(),      // destFactionId
                    buf.m_130135_(),      // destination
                    buf.m_130277_(),      // cargo
                    buf.m_130242_(),      // guards
                    buf.m_130242_(),      // progress %
                    buf.readByte(),       // relation
                    buf.readBoolean(),    // owned
                    buf.readBoolean()     // escorted
            ));
        }
        return new S2CMarkerData(list, battles, convoys);
    }

    /**
     * enqueueWork moves the cache update off the network thread onto the main thread; the three
     * fields are replaced by the new lists, so a later packet fully overrides an earlier one.
     */
    public static void handle(S2CMarkerData msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            VRClientCache.markers  = msg.markers;
            VRClientCache.battles  = msg.battles;
            VRClientCache.convoys  = msg.convoys;
        });
        // Marks the packet handled at once; the cache update itself happens later, when the queued
        // work runs.
        ctx.setPacketHandled(true);
    }
}
