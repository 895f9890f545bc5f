/*
 * Builds the contract screen's payload on the server and carries it to one player: standing with
 * the noble's faction, their active and completed jobs, the village board's offers, intel-for-sale
 * facts and reputation-shop rows. send loads contract data, resolves the noble's village, derives
 * reputation and its contract tier, fills in the rows and sends the message to that viewer only.
 * encode writes a format number and the fields in a fixed order. decode checks that number, and
 * read() consumes the fields in the same order; a mismatch or any runtime failure gives a closed
 * frame marked invalid. handle passes every decoded message, valid or not, to the client contract
 * code.
 */
package com.example.villagerecruits.network;

import com.example.villagerecruits.client.contracts.ContractClient;
import com.talhanation.recruits.entities.VillagerNobleEntity;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S -> C contract page payload. State is a numeric group selector:
 * 0 = offer, 1 = active, 2 = completed. Invalid frames decode to a closed payload marked invalid.
 */
public class S2CContractData {

   public final boolean open;
   public final boolean eligible;
   /**
    * Runtime entity id of the noble, written as a fixed int so the invalid frame's -1 survives the
    * wire.
    */
   public final int nobleEntityId;
   public final String villageName;
   public final int reputation;
   public final int activeCount;
   public final int maxActive;
   public final boolean intelForSale;
   public final int intelCost;
   public final java.util.List<Row> rows;
   public final java.util.List<ShopRow> shopRows;
   /**
    * False only for frames from invalid(). handle does not check it, so the client code receives
    * those frames too.
    */
   public final boolean valid;

   /** One renderable contract row; "locked" means the reputation tier does not allow it yet. */
   public record Row(String id, String typeKey, String title, String desc, String objective,
                     int goal, int progress, int emeralds, int rep, int tier, int state,
                     int secondsLeft, boolean locked) {}

   /**
    * In send, locked means the viewer's contract tier is below the entry's tier, and tooPoor means
    * reputation is below its cost.
    */
   public record ShopRow(String id, String display, int cost, int tier, boolean locked, boolean tooPoor) {}

   /**
    * Always marks the payload valid.
    */
   public S2CContractData(boolean open, boolean eligible, int nobleEntityId, String villageName,
                          int reputation, int activeCount, int maxActive, boolean intelForSale, int intelCost,
                          java.util.List<Row> rows, java.util.List<ShopRow> shopRows) {
      this(open, eligible, nobleEntityId, villageName, reputation, activeCount, maxActive, intelForSale,
            intelCost, rows, shopRows, true);
   }

   private S2CContractData(boolean open, boolean eligible, int nobleEntityId, String villageName,
                           int reputation, int activeCount, int maxActive, boolean intelForSale, int intelCost,
                           java.util.List<Row> rows, java.util.List<ShopRow> shopRows, boolean valid) {
      this.open = open;
      this.eligible = eligible;
      this.nobleEntityId = nobleEntityId;
      this.villageName = villageName;
      this.reputation = reputation;
      this.activeCount = activeCount;
      this.maxActive = maxActive;
      this.intelForSale = intelForSale;
      this.intelCost = intelCost;
      this.rows = rows;
      this.shopRows = shopRows;
      this.valid = valid;
   }

   /**
    * Derived on demand from the reputation number received, not sent separately.
    */
   public com.example.villagerecruits.contracts.ReputationTier tier() {
      return com.example.villagerecruits.contracts.ReputationTier.of(reputation);
   }

   /** Server assembly: the player's standing here, the village board, and their active jobs. */
   public static void send(ServerLevel level, ServerPlayer viewer, VillagerNobleEntity noble, boolean open) {
      // Loads contract storage before any ContractData lookup below.
      com.example.villagerecruits.contracts.ContractData.ensureLoaded(level);
      com.example.villagerecruits.contracts.NobleVillage nv =
            com.example.villagerecruits.contracts.NobleVillage.of(level, noble);
      // If the noble has no village, nothing is sent and the client keeps whatever it last showed.
      if (nv == null) return;
      boolean eligible = com.example.villagerecruits.contracts.ContractActions.mayUseBoard(viewer);
      int rep = com.example.villagerecruits.contracts.FactionReputation.get(viewer.m_20148_(), nv.factionId());
      int tierNo = com.example.villagerecruits.contracts.ReputationTier.of(rep).contractTier();
      // Game time in ticks, the base for the deadline and offer-expiry countdowns.
      long now = level.m_46467_();
      java.util.List<Row> rows = new java.util.ArrayList<>();
      // Only the viewer's contracts for this village's faction become rows: state 2 when complete,
      // otherwise 1, never locked, counting down to the deadline.
      for (com.example.villagerecruits.contracts.Contract c
            : com.example.villagerecruits.contracts.ContractData.activeFor(
                  viewer.m_20148_(), nv.factionId())) {
         rows.add(row(level, c, c.isComplete() ? 2 : 1, secondsUntil(now, c.deadline), false));
      }
      // Board offers get state 0 and count down to their offer expiry.
      for (com.example.villagerecruits.contracts.Contract c
            : com.example.villagerecruits.contracts.ContractData.board(nv.centerKey())) {
         // Example: with contract tier 2, an offer of tier 3 is locked. A contract tier of 0 or
         // below locks every offer.
         boolean locked = tierNo <= 0 || c.type.tier() > tierNo;   //tier not reached yet: shown locked
         //Factory supply work also needs a minimum reputation.
         if (c.type == com.example.villagerecruits.contracts.ContractType.FACTORY_SUPPLY
               && rep < com.example.villagerecruits.config.VRConfig.COMMON
                     .FACTORY_ENTRY_MIN_REP.get()) locked = true;
         // The extra argument says whether reputation meets the secrets threshold. It only changes
         // the description of factory supply offers.
         rows.add(row(level, c, 0,
               secondsUntil(now, c.offerExpiresAt), locked,
               rep >= com.example.villagerecruits.config.VRConfig.COMMON
                     .FACTORY_SECRETS_MIN_REP.get()));
      }
      //Intel is only sold while the fog layer is enabled.
      boolean intelForSale = eligible
            && com.example.villagerecruits.config.VRConfig.COMMON
                  .FOG_SELL_INTEL_ENABLED.get()
            && com.example.villagerecruits.fog.FogAccess.enabled()
            && tierNo >= com.example.villagerecruits.config.VRConfig.COMMON
                  .FOG_SELL_INTEL_MIN_TIER.get();
      // Stays empty unless the viewer is eligible and the shop is enabled. The client then gets
      // zero shop rows, not locked ones.
      java.util.List<ShopRow> shopRows = new java.util.ArrayList<>();
      if (eligible && com.example.villagerecruits.config.VRConfig.COMMON
            .REP_SHOP_ENABLED.get()) {
         for (com.example.villagerecruits.contracts.RepShop.Entry e
               : com.example.villagerecruits.contracts.RepShop.catalogue()) {
            // Example: reputation 40 with a cost of 50 marks the row tooPoor; contract tier 1 with
            // an entry tier of 2 marks it locked. Both flags can be set at once.
            shopRows.add(new ShopRow(e.id(), e.display(), e.cost(), e.tier(),
                  tierNo < e.tier(), rep < e.cost()));
         }
      }
      // The active count comes from ContractData.active for the viewer without the faction filter
      // used for the rows, so it can exceed the number of active rows sent.
      S2CContractData msg = new S2CContractData(open, eligible, noble.m_19879_(),
            com.example.villagerecruits.contracts.Contract.factionDisplay(level, nv.factionId()), rep,
            com.example.villagerecruits.contracts.ContractData.active(viewer.m_20148_()).size(),
            com.example.villagerecruits.config.VRConfig.COMMON.CONTRACT_MAX_ACTIVE.get(),
            intelForSale, com.example.villagerecruits.config.VRConfig.COMMON
                  .FOG_SELL_INTEL_COST.get(), rows,
            shopRows);
      // Sent only to the viewer.
      VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), msg);
   }

   /**
    * Delegates with trusted false, so factory supply rows from this overload get the vague
    * description.
    */
   private static Row row(ServerLevel level, com.example.villagerecruits.contracts.Contract c, int state, int secs,
                          boolean locked) {
      return row(level, c, state, secs, locked, false);
   }

   /**
    * trusted affects only the factory supply description; every other type uses its plain
    * description.
    */
   private static Row row(ServerLevel level, com.example.villagerecruits.contracts.Contract c, int state, int secs,
                          boolean locked, boolean trusted) {
      String desc = c.description(level);
      //Factory supply work tells only trusted players what it is for.
      if (c.type == com.example.villagerecruits.contracts.ContractType.FACTORY_SUPPLY)
         desc += trusted ? " The foreman needs it for the tanks: hulls and shell casings."
               : " They will not say what for.";
      return new Row(c.id.toString(), c.type.key(), c.title(), desc, c.objectiveLabel(),
            c.goal, c.progress, c.rewardEmeralds, c.rewardRep,
            c.type.tier(), state, secs, locked);
   }

   /**
    * Converts a tick deadline to whole seconds for display.
    */
   private static int secondsUntil(long gameTime, long end) {
      long d = end - gameTime;
      // A game second is 20 ticks, so 1210 ticks left gives 60 seconds. Very distant deadlines are
      // capped at Integer.MAX_VALUE.
      return d <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, d / 20L);   //expired shows as zero
   }

   /**
    * decode rejects any other leading number, so a change to the field layout needs a new value
    * here and on the client.
    */
   private static final int FORMAT = 3;

   /**
    * Fields written with the count writer are clamped at zero with Math.max, so a negative value
    * arrives as 0. nobleEntityId and reputation use writeInt and keep their sign.
    */
   public void encode(FriendlyByteBuf buf) {
      buf.m_130130_(FORMAT);
      buf.writeBoolean(open);
      buf.writeBoolean(eligible);
      buf.writeInt(nobleEntityId);
      buf.m_130070_(villageName);
      buf.writeInt(reputation);
      buf.m_130130_(Math.max(0, activeCount));
      buf.m_130130_(Math.max(0, maxActive));
      buf.writeBoolean(intelForSale);
      buf.m_130130_(Math.max(0, intelCost));
      // Each row's fields follow the record's component order, which read() relies on when
      // building Row.
      buf.m_130130_(rows.size());
      for (Row r : rows) {
         buf.m_130070_(r.id());
         buf.m_130070_(r.typeKey());
         buf.m_130070_(r.title());
         buf.m_130070_(r.desc());
         buf.m_130070_(r.objective());
         buf.m_130130_(Math.max(0, r.goal()));
         buf.m_130130_(Math.max(0, r.progress()));
         buf.m_130130_(Math.max(0, r.emeralds()));
         buf.m_130130_(Math.max(0, r.rep()));
         buf.m_130130_(Math.max(0, r.tier()));
         buf.m_130130_(Math.max(0, r.state()));
         buf.m_130130_(Math.max(0, r.secondsLeft()));
         buf.writeBoolean(r.locked());
      }
      buf.m_130130_(shopRows.size());
      for (ShopRow r : shopRows) {
         buf.m_130070_(r.id());
         buf.m_130070_(r.display());
         buf.m_130130_(Math.max(0, r.cost()));
         buf.m_130130_(Math.max(0, r.tier()));
         buf.writeBoolean(r.locked());
         buf.writeBoolean(r.tooPoor());
      }
   }

   /**
    * Skips all remaining bytes so the frame counts as fully consumed, then returns a closed
    * payload with noble id -1 and empty lists.
    */
   private static S2CContractData invalid(FriendlyByteBuf buf) {
      if (buf.readableBytes() > 0) buf.skipBytes(buf.readableBytes());
      return new S2CContractData(false, false, -1, "", 0, 0, 0, false, 0,
            new ArrayList<>(), new ArrayList<>(), false);
   }

   /**
    * Any failure in read(), including count's IllegalArgumentException or a truncated string,
    * lands in the catch.
    */
   public static S2CContractData decode(FriendlyByteBuf buf) {
      try {
         //A format mismatch decodes to a closed, invalid frame.
         if (buf.m_130242_() != FORMAT) return invalid(buf);
         return read(buf);
      } catch (RuntimeException e) {   //bad count or truncated frame
         return invalid(buf);
      }
   }

   /**
    * Bounded by the bytes left rather than by a fixed cap. Every row reads at least one byte, so a
    * larger count can never be satisfied; with 5 bytes left, a count of 10 throws.
    */
   private static int count(FriendlyByteBuf buf) {
      int n = buf.m_130242_();
      if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("bad count " + n);
      return n;
   }

   /**
    * The reads mirror encode's order exactly. The scalar counts here are taken as sent and are not
    * range-checked.
    */
   private static S2CContractData read(FriendlyByteBuf buf) {
      boolean open = buf.readBoolean();
      boolean eligible = buf.readBoolean();
      int nobleId = buf.readInt();
      String village = buf.m_130277_();
      int rep = buf.readInt();
      int activeCount = buf.m_130242_();
      int maxActive = buf.m_130242_();
      boolean intelForSale = buf.readBoolean();
      int intelCost = buf.m_130242_();
      int n = count(buf);
      java.util.List<Row> rows = new java.util.ArrayList<>();
      for (int i = 0; i < n; i++) {
         // Constructor arguments are evaluated left to right, so the five strings, seven numbers
         // and the flag are read in Row's component order.
         rows.add(new Row(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
               buf.m_130277_(), buf.m_130242_(), buf.m_130242_(),
               buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
               buf.m_130242_(), buf.readBoolean()));
      }
      int sn = count(buf);
      java.util.List<ShopRow> shopRows = new java.util.ArrayList<>();
      for (int i = 0; i < sn; i++) {
         shopRows.add(new ShopRow(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(),
               buf.m_130242_(), buf.readBoolean(), buf.readBoolean()));
      }
      // The public constructor marks the payload valid.
      return new S2CContractData(open, eligible, nobleId, village, rep, activeCount, maxActive, intelForSale, intelCost,
            rows, shopRows);
   }

   /**
    * The client call runs inside enqueueWork and only on a client distribution, through
    * DistExecutor. The packet is marked handled immediately.
    */
   public static void handle(S2CContractData msg, Supplier<NetworkEvent.Context> ctxSup) {
      NetworkEvent.Context ctx = ctxSup.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ContractClient.accept(msg)));
      ctx.setPacketHandled(true);
   }
}
