package com.example.villagerecruits.economy.merchant;

import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.talhanation.workers.entities.MerchantEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;

/**
 * The village merchants: which Workers merchants belong to a village centre
 * ({@link MerchantData#BY_CENTER}), the emeralds they carry as the village's treasury, and
 * what happens when they die.
 *
 * <p>"Loaded" emeralds are those carried by merchants that are in a loaded chunk right now;
 * emeralds owed to a centre without a loaded merchant wait as pending emeralds
 * ({@link MerchantData#addPendingEmeralds}) until one is there again.
 */
public final class VillageMerchantManager {

    private VillageMerchantManager() {}

    /** Radius around a centre in which a merchant of the faction is taken as the centre's. */
    private static final int RADIUS = 112;
    /** A dead merchant's record is dropped after this many ticks (one day). */
    private static final long FORGET_DEAD_TICKS = 24000L;
    /** First inventory slot a merchant keeps emeralds in (see MerchantTradeEngine.depositEmeralds). */
    private static final int FIRST_FREE_SLOT = 6;

    /** Whether the merchant system can run: it needs the Workers mod's merchants. */
    public static boolean enabled() {
        return ModList.get().isLoaded("workers");
    }

    /** A live merchant recorded at a centre and still in a faction; other merchants are inert husks. */
    public static boolean isVillageMerchant(MerchantEntity m) {
        if (m == null || !enabled()) return false;
        MerchantData.Rec r = MerchantData.recordByUuid(m.m_20148_());
        return r != null && r.deadSince == 0L && FactionTargeting.factionOf(m) != null;
    }

    /** Remove the merchant's Workers work goal, so a village merchant stays at its stall. */
    public static void stripWorkGoal(MerchantEntity m) {
        if (m == null) return;
        List<Goal> drop = new ArrayList<>();
        for (WrappedGoal w : m.f_21345_.m_148105_()) {
            Goal g = w.m_26015_();
            if (g != null && g.getClass().getSimpleName().contains("Work")) drop.add(g);
        }
        for (Goal g : drop) m.f_21345_.m_25363_(g);
    }

    // ---- emeralds ------------------------------------------------------------------------------

    /** Emeralds the faction's loaded merchants hold above their floors. */
    public static int loadedSpendableEmeralds(ServerLevel level, VillageFaction faction) {
        long total = 0;
        for (MerchantEntity m : loadedMerchants(level, faction)) total += spendable(m);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Take up to {@code amount} emeralds above the floors from the loaded merchants; returns the number taken. */
    public static int withdrawLoadedEmeralds(ServerLevel level, VillageFaction faction, int amount) {
        if (amount <= 0) return 0;
        int taken = 0;
        for (MerchantEntity m : loadedMerchants(level, faction)) {
            if (taken >= amount) break;
            int n = Math.min(amount - taken, spendable(m));
            if (n > 0) taken += MerchantTradeEngine.withdrawEmeralds(m, n);
        }
        return taken;
    }

    /**
     * Give {@code amount} emeralds to the faction: to its first loaded merchant, or as pending
     * emeralds of its main centre when none is loaded.
     */
    public static void depositLoadedEmeralds(ServerLevel level, VillageFaction faction, int amount) {
        if (level == null || faction == null || amount <= 0) return;
        List<MerchantEntity> merchants = loadedMerchants(level, faction);
        if (!merchants.isEmpty()) {
            MerchantTradeEngine.depositEmeralds(merchants.get(0), amount);
            return;
        }
        BlockPos home = homeCenter(faction);
        if (home != null) MerchantData.addPendingEmeralds(level, VillageFaction.centerKey(home), amount);
    }

    /** The emeralds of an automatic sale go to the seller's treasury. */
    public static void creditAutoSale(ServerLevel level, VillageFaction seller, int emeralds) {
        depositLoadedEmeralds(level, seller, emeralds);
    }

    /** Credit a tax (or refund) to one centre: its loaded merchant, else its pending emeralds. */
    public static void creditTax(ServerLevel level, long centerKey, int amount) {
        if (level == null || amount <= 0 || centerKey == 0L) return;
        for (MerchantData.Rec r : MerchantData.records(centerKey)) {
            MerchantEntity m = live(level, r);
            if (m != null) {
                MerchantTradeEngine.depositEmeralds(m, amount);
                return;
            }
        }
        MerchantData.addPendingEmeralds(level, centerKey, amount);
    }

    /**
     * How many emeralds an automatic sale may still bring in: the free emerald room in the
     * inventories of the seller's loaded merchants. No loaded merchant, no sale.
     */
    public static int autoSellEmeraldRoom(ServerLevel level, VillageFaction seller) {
        long room = 0;
        int max = Items.f_42616_.m_7968_().m_41741_();
        for (MerchantEntity m : loadedMerchants(level, seller)) {
            Container inv = m.getInventory();
            for (int i = Math.min(FIRST_FREE_SLOT, Math.max(0, inv.m_6643_() - 1)); i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41619_()) room += max;
                else if (s.m_150930_(Items.f_42616_)) room += Math.max(0, max - s.m_41613_());
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, room);
    }

    /** A village merchant died: its record is marked dead (its emeralds were dropped by the caller). */
    public static void onMerchantDeath(ServerLevel level, UUID uuid) {
        MerchantData.Rec r = MerchantData.recordByUuid(uuid);
        if (r == null || r.deadSince != 0L) return;
        r.deadSince = Math.max(1L, level.m_46467_());
        MerchantData.markDirty(level);
    }

    // ---- the periodic pass ---------------------------------------------------------------------

    /**
     * Keep the merchant records in step with the level: adopt the faction's merchants near each
     * centre, mark the missing ones dead and forget long-dead ones, and hand pending emeralds to
     * a loaded merchant of their centre.
     */
    public static void tick(ServerLevel level) {
        if (level == null || !enabled()) return;
        long now = level.m_46467_();
        boolean changed = false;
        for (VillageFaction faction : new ArrayList<>(VillageFactionManager.getAllFactions())) {
            if (faction == null || faction.id == null) continue;
            List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(faction);
            if (centers == null) continue;
            for (BlockPos center : centers) {
                if (center == null || !level.m_46749_(center)) continue;
                long ck = VillageFaction.centerKey(center);
                List<MerchantData.Rec> recs = MerchantData.records(ck);

                // Adopt the faction's merchants standing around this centre.
                for (MerchantEntity m : level.m_6443_(MerchantEntity.class, new AABB(center).m_82400_(RADIUS),
                        e -> e != null && e.m_6084_() && faction.id.equals(FactionTargeting.factionOf(e)))) {
                    MerchantData.Rec r = MerchantData.recordByUuid(m.m_20148_());
                    if (r == null) {
                        recs.add(new MerchantData.Rec(m.m_20148_(), MerchantData.Cat.MIXED, 0L));
                        stripWorkGoal(m);
                        changed = true;
                    } else if (r.deadSince != 0L) {
                        r.deadSince = 0L; // back among the living (e.g. a reload)
                        changed = true;
                    }
                }

                // A recorded merchant gone from its loaded centre is dead; long-dead ones are forgotten.
                for (Iterator<MerchantData.Rec> it = recs.iterator(); it.hasNext(); ) {
                    MerchantData.Rec r = it.next();
                    if (r.uuid == null) { it.remove(); changed = true; continue; }
                    if (r.deadSince == 0L && live(level, r) == null) {
                        r.deadSince = Math.max(1L, now);
                        changed = true;
                    } else if (r.deadSince != 0L && now - r.deadSince > FORGET_DEAD_TICKS) {
                        it.remove();
                        changed = true;
                    }
                }

                // Pending emeralds go to a loaded merchant of the centre.
                int pending = MerchantData.pendingEmeralds(ck);
                if (pending > 0) {
                    for (MerchantData.Rec r : recs) {
                        MerchantEntity m = live(level, r);
                        if (m == null) continue;
                        int taken = MerchantData.takePendingEmeralds(level, ck, pending);
                        if (taken > 0) MerchantTradeEngine.depositEmeralds(m, taken);
                        break;
                    }
                }
            }
        }
        if (changed) MerchantData.markDirty(level);
    }

    /** Report lines about the merchants of one centre, for {@code /vrbuilddiag}. */
    public static List<String> diagnose(ServerLevel level, VillageFaction owner, BlockPos center) {
        List<String> out = new ArrayList<>();
        if (!enabled()) {
            out.add("§cmerchants disabled (Workers merchants unavailable)");
            return out;
        }
        if (center == null) {
            out.add("§cno centre");
            return out;
        }
        long ck = VillageFaction.centerKey(center);
        out.add("§7owner: " + (owner == null ? "§cnone" : owner.id)
                + (owner != null && MerchantPricing.isPlayerFaction(owner) ? " §7(player village)" : ""));
        List<MerchantData.Rec> recs = MerchantData.BY_CENTER.getOrDefault(ck, List.of());
        if (recs.isEmpty()) out.add("§eno merchant recorded at this centre");
        for (MerchantData.Rec r : recs) {
            MerchantEntity m = live(level, r);
            String state;
            if (r.deadSince != 0L) state = "§cdead for " + Math.max(0L, level.m_46467_() - r.deadSince) + " ticks";
            else if (m == null) state = "§eunloaded";
            else state = "§aalive, " + MerchantTradeEngine.countEmeralds(m) + " emeralds (floor "
                    + MerchantData.emeraldFloorFor(r.uuid) + ")";
            out.add("§7merchant " + r.uuid + " [" + (r.cat == null ? MerchantData.Cat.MIXED : r.cat) + "]: " + state);
        }
        out.add("§7pending emeralds: " + MerchantData.pendingEmeralds(ck));
        if (owner != null) {
            out.add("§7loaded spendable emeralds (faction): " + loadedSpendableEmeralds(level, owner));
            out.add("§7auto-sell room: " + autoSellEmeraldRoom(level, owner)
                    + "  master: " + MerchantData.autoSellMaster(owner.id));
        }
        return out;
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The faction's recorded, living merchants that are loaded right now. */
    private static List<MerchantEntity> loadedMerchants(ServerLevel level, VillageFaction faction) {
        List<MerchantEntity> out = new ArrayList<>();
        if (level == null || faction == null || faction.id == null) return out;
        List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(faction);
        if (centers == null) return out;
        for (BlockPos c : centers) {
            if (c == null) continue;
            List<MerchantData.Rec> recs = MerchantData.BY_CENTER.get(VillageFaction.centerKey(c));
            if (recs == null) continue;
            for (MerchantData.Rec r : recs) {
                MerchantEntity m = live(level, r);
                if (m != null && !out.contains(m) && faction.id.equals(FactionTargeting.factionOf(m))) out.add(m);
            }
        }
        return out;
    }

    /** The record's merchant when it is loaded and alive and the record not dead, else null. */
    private static MerchantEntity live(ServerLevel level, MerchantData.Rec r) {
        if (r == null || r.uuid == null || r.deadSince != 0L) return null;
        Entity e = level.m_8791_(r.uuid);
        return e instanceof MerchantEntity m && m.m_6084_() ? m : null;
    }

    private static int spendable(MerchantEntity m) {
        return Math.max(0, MerchantTradeEngine.countEmeralds(m) - MerchantData.emeraldFloorFor(m.m_20148_()));
    }

    /** The centre a faction's unbanked emeralds wait at: its main centre, else its first one. */
    private static BlockPos homeCenter(VillageFaction faction) {
        if (faction.center != null) return faction.center;
        List<BlockPos> centers = VillageFactionManager.getAllCentersOfFaction(faction);
        if (centers == null) return null;
        for (BlockPos c : centers) if (c != null) return c;
        return null;
    }
}
