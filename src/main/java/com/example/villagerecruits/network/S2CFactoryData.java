package com.example.villagerecruits.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S -> C: a small page of metric rows for the factory read-out screen, plus an open flag.
 *
 * <p>The codec is format-versioned: a mismatch or decode failure yields a row-less
 * {@link #invalid()} frame, and the row count is bounded at 256 before allocating.</p>
 */
public class S2CFactoryData {

   /**
    * Checked first on decode; bump it when the layout changes.
    */
   private static final int FORMAT = 2;

   /** One metric line. {@code bar} is shifted by one on the wire so -1 fits. */
   public static final class Row {

      public final String label;
      public final String value;
      public final int tone;
      public final int bar;

      public Row(String label, String value, int tone, int bar) {
         this.label = label;
         this.value = value;
         this.tone = tone;
         this.bar = bar;
      }
   }

   public final String title;
   public final java.util.List<Row> rows;
   //False for a frame that failed to decode or had another format.
   public final boolean valid;
   public final boolean open;

   /**
    * Defaults to open.
    */
   public S2CFactoryData(String title, java.util.List<Row> rows) {
      this(title, rows, true, true);
   }

   public S2CFactoryData(String title, java.util.List<Row> rows, boolean open) {
      this(title, rows, true, open);
   }

   private S2CFactoryData(String title, java.util.List<Row> rows, boolean valid, boolean open) {
      this.title = title;
      this.rows = rows;
      this.valid = valid;
      this.open = open;
   }

   public void encode(FriendlyByteBuf buf) {
      buf.m_130130_(FORMAT);
      buf.writeBoolean(open);
      buf.m_130070_(title);
      // The row count has to stay within 256, or the receiver rejects the whole frame as invalid.
      buf.m_130130_(rows.size());
      for (Row r : rows) {
         buf.m_130070_(r.label);
         buf.m_130070_(r.value);
         buf.m_130130_(r.tone);
         buf.m_130130_(r.bar + 1);   // shifted so -1 encodes as 0
      }
   }

   public static S2CFactoryData decode(FriendlyByteBuf buf) {
      try {
         if (buf.m_130242_() != FORMAT) return invalid();
         boolean open = buf.readBoolean();
         String title = buf.m_130277_();
         int n = count(buf.m_130242_());
         java.util.List<Row> rows = new java.util.ArrayList<>(n);
         for (int i = 0; i < n; i++) {
            String label = buf.m_130277_();
            String value = buf.m_130277_();
            int tone = buf.m_130242_();
            // Undoes the +1 shift from encode, e.g. wire 0 -> -1 and wire 7 -> 6.
            int bar = buf.m_130242_() - 1;
            rows.add(new Row(label, value, tone, bar));
         }
         return new S2CFactoryData(title, rows, open);
      } catch (RuntimeException e) {
         return invalid();
      }
   }

   /**
    * Runs before the row list is sized, so an oversized count never allocates.
    */
   private static int count(int n) {
      if (n < 0 || n > 256) {
         throw new IllegalStateException("bad row count " + n);
      }
      return n;
   }

   /**
    * open = false, so a failed frame does not open the screen.
    */
   private static S2CFactoryData invalid() {
      return new S2CFactoryData("", new java.util.ArrayList<>(), false, false);
   }

   public static void handle(S2CFactoryData msg, Supplier<NetworkEvent.Context> ctxSup) {
      NetworkEvent.Context ctx = ctxSup.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> com.example.villagerecruits.client.factory.FactoryClient.accept(msg)));
      ctx.setPacketHandled(true);
   }
}
