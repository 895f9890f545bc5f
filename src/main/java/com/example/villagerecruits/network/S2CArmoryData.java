/*
 * Carries the armory screen's snapshot from server to client: unit rows, gear entries with their
 * armor kits, keyed slot defaults, rank quotes, village-supplied item ids, the faction's best tier
 * and an edit flag. encode writes a format number and then each section as a count followed by its
 * items, in a fixed order that decode reads back in exactly the same order. decode returns a
 * message with valid false on a wrong format number, a count outside its cap or any runtime
 * failure while reading. handle copies a valid message into VRClientCache on the network work
 * queue and drops an invalid one.
 */
package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S -> C: the armory panel's page of data. The codec is format-versioned and every count is
 * bounded before anything is allocated; a bad frame decodes to an invalid, ignored message.
 */
public class S2CArmoryData {

   /**
    * Written first in every frame. decode rejects any other number, so a change to the field order
    * or types below must change this number on both sides.
    */
   private static final int FORMAT = 4;

   /**
    * These caps are checked only in decode. encode writes sizes unchecked, so a server list longer
    * than its cap yields a frame the client decodes as invalid.
    */
   private static final int MAX_ROWS = 64;
   private static final int MAX_GEAR = 256;
   private static final int MAX_IDS = 64;
   private static final int MAX_KITS = 32;
   private static final int MAX_QUOTES = 512;
   private static final int MAX_SUPPLIED = 128;

   /** One units row: rank, weapon, armor-tier cap, shield, enchants, troop count and effective tier. */
   public record Row(String rank, String weapon, int armorTierCap, String shield, String enchants, int troopCount,
                     int effectiveTier) {}

   /** One armor kit: four armor piece ids. */
   public record Kit(String head, String chest, String legs, String feet) {}

   /** One gear entry: its key, its main / sidearm / offhand ids and its armor kits. */
   public record Gear(String key, java.util.List<String> main,
                      java.util.List<String> sidearm, java.util.List<String> offhand,
                      java.util.List<Kit> armor) {}

   public final java.util.List<Row> rows;
   public final java.util.List<Gear> gear;
   /**
    * Outer key to a map of slot key and value. decode rebuilds both levels as LinkedHashMaps, so
    * iteration order follows wire order.
    */
   public final java.util.Map<String, java.util.Map<String, String>> defaults;
   /** armory rank key -> {allowed, text}. */
   public final java.util.Map<String, Quote> quotes;
   /** Item ids the village supplies. */
   public final java.util.List<String> villageSupplied;
   /** Best tier across the faction. */
   public final int factionBestTier;
   public final boolean canEdit;
   /**
    * False only for instances built by invalid(); handle skips those.
    */
   public final boolean valid;

   /** One rank's quote facts on the wire. */
   public record Quote(boolean allowed, String text) {}

   /**
    * Always marks the message valid. quotes and villageSupplied may be null and become empty, but
    * rows, gear and defaults are used directly by encode's size() calls.
    */
   public S2CArmoryData(java.util.List<Row> rows, java.util.List<Gear> gear,
                        java.util.Map<String, java.util.Map<String, String>> defaults,
                        java.util.Map<String, Quote> quotes, java.util.List<String> villageSupplied,
                        int factionBestTier, boolean canEdit) {
      this(rows, gear, defaults, quotes, villageSupplied, factionBestTier, canEdit, true);
   }

   private S2CArmoryData(java.util.List<Row> rows, java.util.List<Gear> gear,
                         java.util.Map<String, java.util.Map<String, String>> defaults,
                         java.util.Map<String, Quote> quotes, java.util.List<String> villageSupplied,
                         int factionBestTier, boolean canEdit, boolean valid) {
      this.rows = rows;
      this.gear = gear;
      this.defaults = defaults;
      this.quotes = quotes == null ? java.util.Map.of() : quotes;
      this.villageSupplied = villageSupplied == null ? java.util.List.of() : villageSupplied;
      this.factionBestTier = factionBestTier;
      this.canEdit = canEdit;
      this.valid = valid;
   }

   /**
    * The order of writes here is the wire format; decode must read the same values in the same
    * order.
    */
   public void encode(FriendlyByteBuf buf) {
      buf.m_130130_(FORMAT);
      buf.m_130130_(rows.size());
      for (Row r : rows) {
         buf.m_130070_(r.rank());
         buf.m_130070_(r.weapon());
         buf.m_130130_(r.armorTierCap() + 1);   //shifted so -1 encodes as 0
         buf.m_130070_(r.shield());
         buf.m_130070_(r.enchants());
         buf.m_130130_(r.troopCount());
         buf.m_130130_(r.effectiveTier());
      }
      // Each gear entry is its key, three id lists, then a kit count with four ids per kit.
      buf.m_130130_(gear.size());
      for (Gear g : gear) {
         buf.m_130070_(g.key());
         writeIds(buf, g.main());
         writeIds(buf, g.sidearm());
         writeIds(buf, g.offhand());
         buf.m_130130_(g.armor().size());
         for (Kit k : g.armor()) {
            buf.m_130070_(k.head());
            buf.m_130070_(k.chest());
            buf.m_130070_(k.legs());
            buf.m_130070_(k.feet());
         }
      }
      // On decode the outer count is capped by MAX_GEAR and each inner slot count by MAX_IDS.
      buf.m_130130_(defaults.size());
      for (java.util.Map.Entry<String, java.util.Map<String, String>> e : defaults.entrySet()) {
         buf.m_130070_(e.getKey());
         buf.m_130130_(e.getValue().size());
         for (java.util.Map.Entry<String, String> slot : e.getValue().entrySet()) {
            buf.m_130070_(slot.getKey());
            buf.m_130070_(slot.getValue());
         }
      }
      // The allowed flag is written before the text, matching the argument order decode uses to
      // build each Quote.
      buf.m_130130_(quotes.size());
      for (java.util.Map.Entry<String, Quote> e : quotes.entrySet()) {
         buf.m_130070_(e.getKey());
         buf.writeBoolean(e.getValue().allowed());
         buf.m_130070_(e.getValue().text());
      }
      // Written with writeIds but read back inline under its own cap, MAX_SUPPLIED (128), not
      // readIds' MAX_IDS (64).
      writeIds(buf, villageSupplied);
      buf.m_130130_(factionBestTier);
      buf.writeBoolean(canEdit);
   }

   public static S2CArmoryData decode(FriendlyByteBuf buf) {
      try {
         if (buf.m_130242_() != FORMAT) return invalid();   //a peer on another format
         int rowCount = count(buf, MAX_ROWS);
         java.util.List<Row> rows = new java.util.ArrayList<>(rowCount);
         for (int i = 0; i < rowCount; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // fields in the order encode wrote them. The third read undoes the +1 shift: wire 0
            // gives armorTierCap -1, wire 3 gives 2.
            rows.add(new Row(buf.m_130277_(), buf.m_130277_(),
                  buf.m_130242_() - 1, buf.m_130277_(), buf.m_130277_(),
                  buf.m_130242_(), buf.m_130242_()));
         }
         // Each count is validated before its ArrayList is sized, so a hostile count cannot force
         // a large allocation.
         int gearCount = count(buf, MAX_GEAR);
         java.util.List<Gear> gear = new java.util.ArrayList<>(gearCount);
         for (int i = 0; i < gearCount; i++) {
            String key = buf.m_130277_();
            java.util.List<String> main = readIds(buf);
            java.util.List<String> sidearm = readIds(buf);
            java.util.List<String> offhand = readIds(buf);
            int kitCount = count(buf, MAX_KITS);
            java.util.List<Kit> kits = new java.util.ArrayList<>(kitCount);
            for (int k = 0; k < kitCount; k++) {
               kits.add(new Kit(buf.m_130277_(), buf.m_130277_(),
                     buf.m_130277_(), buf.m_130277_()));
            }
            gear.add(new Gear(key, main, sidearm, offhand, kits));
         }
         int defCount = count(buf, MAX_GEAR);
         java.util.Map<String, java.util.Map<String, String>> defaults = new java.util.LinkedHashMap<>();
         for (int i = 0; i < defCount; i++) {
            String key = buf.m_130277_();
            int slots = count(buf, MAX_IDS);
            java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
            for (int s = 0; s < slots; s++) {
               // A repeated slot key keeps its last value; the same holds for repeated outer keys
               // below.
               map.put(buf.m_130277_(), buf.m_130277_());
            }
            defaults.put(key, map);
         }
         int quoteCount = count(buf, MAX_QUOTES);
         java.util.Map<String, Quote> quotes = new java.util.LinkedHashMap<>();
         for (int i = 0; i < quoteCount; i++) {
            // The key is read first, then the flag and text, in the same order encode wrote them.
            // A duplicate rank key keeps its last quote.
            quotes.put(buf.m_130277_(), new Quote(buf.readBoolean(), buf.m_130277_()));
         }
         int suppliedCount = count(buf, MAX_SUPPLIED);
         java.util.List<String> supplied = new java.util.ArrayList<>(suppliedCount);
         for (int i = 0; i < suppliedCount; i++) {
            supplied.add(buf.m_130277_());
         }
         // The tier and edit flag are the final fields; a frame truncated before them throws and
         // ends up invalid.
         return new S2CArmoryData(rows, gear, defaults, quotes, supplied, buf.m_130242_(),
               buf.readBoolean());
      } catch (RuntimeException e) {
         // Catches count's IllegalStateException as well as any failure from reading past the end
         // of the buffer.
         return invalid();
      }
   }

   /**
    * Empty immutable collections, tier 0 and no edit rights. Only the valid flag matters to
    * handle, which ignores the rest.
    */
   private static S2CArmoryData invalid() {
      return new S2CArmoryData(java.util.List.of(), java.util.List.of(), java.util.Map.of(),
            java.util.Map.of(), java.util.List.of(), 0, false, false);
   }

   private static void writeIds(FriendlyByteBuf buf, java.util.List<String> ids) {
      buf.m_130130_(ids.size());
      for (String id : ids) buf.m_130070_(id);
   }

   /**
    * Shared by the main, sidearm and offhand lists, each capped at MAX_IDS.
    */
   private static java.util.List<String> readIds(FriendlyByteBuf buf) {
      int n = count(buf, MAX_IDS);
      java.util.List<String> out = new java.util.ArrayList<>(n);
      for (int i = 0; i < n; i++) out.add(buf.m_130277_());
      return out;
   }

   /**
    * Reads one count and rejects it outside 0..max. For example, with max 64, a count of 65
    * throws, and decode turns that into an invalid message.
    */
   private static int count(FriendlyByteBuf buf, int max) {
      int n = buf.m_130242_();
      if (n < 0 || n > max) throw new IllegalStateException("bad count " + n);
      return n;
   }

   /**
    * The cache is updated inside enqueueWork, off the network thread. The packet is marked handled
    * at once, before that work runs.
    */
   public static void handle(S2CArmoryData msg, Supplier<NetworkEvent.Context> ctxSup) {
      NetworkEvent.Context ctx = ctxSup.get();
      ctx.enqueueWork(() -> {
         if (!msg.valid) return;   //decoded invalid: keep the previous snapshot
         VRClientCache.armoryRows = msg.rows;
         VRClientCache.armoryGear = msg.gear;
         VRClientCache.armoryDefaults = msg.defaults;
         VRClientCache.armoryQuotes = msg.quotes;
         VRClientCache.armoryVillageSupplied = msg.villageSupplied;
         VRClientCache.armoryBestTier = msg.factionBestTier;
         VRClientCache.armoryCanEdit = msg.canEdit;
         // Set in the same work item as the fields above, so the cache never reports armory data
         // without a snapshot having been stored.
         VRClientCache.hasArmory = true;
      });
      ctx.setPacketHandled(true);
   }
}
