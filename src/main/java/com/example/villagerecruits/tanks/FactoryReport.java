/*
 * Builds the rows of a tank factory's report screen, each row carrying a label, a value, a tone
 * and an optional 0–100 bar, where -1 means no bar. build reads the crew's service clock and the
 * line's efficiency once, then uses them across four sections: line, crew, ammunition and armour.
 * pushLive filters online players by distance and team, builds the report lazily on the first
 * match and sends that one message to every match. The helper formatters turn tick counts into
 * text, using 20 ticks per second and 24 000 ticks per day.
 */
package com.example.villagerecruits.tanks;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.network.S2CFactoryData;
import com.example.villagerecruits.network.VRNetwork;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.technology.TechAccess;
import com.example.villagerecruits.technology.Technology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;

/**
 * Builds the Machinist Foreman's factory report: production line, crew,
 * ammunition and armour, as rows of a {@link S2CFactoryData} screen.
 *
 * <p>The same builder serves the opened report and the live push to nearby
 * team members.
 */
public final class FactoryReport {

    /**
     * Only static members; no instance is ever made.
     */
    private FactoryReport() {}

    /** Tones of {@link S2CFactoryData}, spelled once. */
    private static final int NEUTRAL = 0, GOOD = 1, WARN = 2, BAD = 3, HEAD = 4;

    /** Players further than this from the factory anchor get no live push. */
    private static final double PUSH_RANGE = 48.0;

    /** Ticks between ammunition batches at full efficiency. */
    private static final int ECONOMY_CYCLE_TICKS = 200 * 15;

    public static S2CFactoryData build(ServerLevel level, VillageProductionManager.Site site,
                                       VillageFaction f) {
        List<S2CFactoryData.Row> rows = new ArrayList<>();
        // Level game time, used only for the respawn countdowns of a lost foreman or machinist.
        long now = level.m_46467_();
        // The service clock is separate from game time and drives seniority, efficiency and the
        // hull's assembly deadline.
        long dayNow = TankFactoryCrew.serviceClock(level);
        double eff = TankFactoryCrew.efficiency(site, dayNow);
        // For example, an efficiency of 0.735 becomes 74.
        int pct = (int) Math.round(eff * 100.0);

        // ── the line ─────────────────────────────────────────────────────────
        rows.add(row("PRODUCTION LINE", "", HEAD, -1));
        // A reading of 100 or more is good, 50 to 99 is a warning and anything lower is bad; the
        // bar is the percentage itself.
        rows.add(row("Efficiency", pct + "%",
                pct >= 100 ? GOOD : pct >= 50 ? WARN : BAD, pct));
        // What a full crew contributes: the senior's share plus two machinists' shares.
        int maxPct = (int) Math.round(VRConfig.COMMON.TANK_FACTORY_SENIOR_SHARE.get() * 100.0);
        int barPct = (int) Math.round(VRConfig.COMMON.TANK_FACTORY_MACHINIST_SHARE.get() * 100.0);
        // This row is explanatory text only; nothing here checks the crew against this formula.
        rows.add(row("", "full strength = senior " + maxPct + "% + 2 x " + barPct + "%", NEUTRAL, -1));

        // ── the crew ─────────────────────────────────────────────────────────
        rows.add(row("CREW", "", HEAD, -1));
        boolean foreman = TankFactoryCrew.hired(site, 0);
        // A zero workerDeadSince means the foreman was not lost. Otherwise the countdown is the
        // respawn time minus the time elapsed: a 1200-tick respawn with 400 ticks gone leaves 800
        // ticks, which reads "40s".
        String foremanState = foreman ? "on duty"
                : site.workerDeadSince != 0 ? "lost, back in "
                + secs(VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get() - (now - site.workerDeadSince))
                : "hiring";
        rows.add(row("Machinist Foreman", foremanState, foreman ? GOOD : BAD, -1));
        if (!foreman) {
            rows.add(row("", "no foreman: the line runs unsupervised at "
                    + Math.round(VRConfig.COMMON.TANK_FACTORY_UNATTENDED_EFFICIENCY.get() * 100.0) + "%",
                    WARN, -1));
        }
        // Only the slot matching this index shows its service in days; the other live machinists
        // show progress towards the seniority threshold.
        int senior = TankFactoryCrew.seniorIndex(site, dayNow);
        long need = TankFactoryCrew.seniorityTicks();
        for (int i = 0; i < site.crewIds.length; i++) {
            String label = "Machinist " + (i + 1);
            // A nonzero death time takes precedence over an empty id, so a lost machinist shows a
            // countdown, not "hiring".
            if (site.crewIds[i] == null && site.crewDeadSince[i] == 0) {
                rows.add(row(label, "hiring", WARN, -1));
            } else if (site.crewDeadSince[i] != 0) {
                long left = VRConfig.COMMON.BUILDER_RESPAWN_TICKS.get()
                        - (now - site.crewDeadSince[i]);
                rows.add(row(label, "lost, back in " + secs(left), BAD, -1));
            } else {
                long service = TankFactoryCrew.serviceOf(site, i, dayNow);
                if (i == senior) {
                    rows.add(row(label, "SENIOR (" + days(service) + ")", GOOD, -1));
                } else {
                    // A threshold of zero or less counts as already met, which also avoids
                    // dividing by zero. For example, 12 000 ticks of service against 48 000 needed
                    // gives 25.
                    int progress = need <= 0 ? 100 : (int) Math.min(100, service * 100 / need);
                    rows.add(row(label, shortDays(service) + " / " + shortDays(need), NEUTRAL, progress));
                }
            }
        }

        // ── ammunition ───────────────────────────────────────────────────────
        rows.add(row("AMMUNITION", "", HEAD, -1));
        int shells = TankMagazine.count(level, f);
        int cap = VRConfig.COMMON.TANK_AMMO_CAP.get();
        int crates = TankMagazine.magazinesOf(level, f).size();
        int room = TankMagazine.roomFor(level, f);
        // No crate at all is bad; crates that are all full is a warning.
        rows.add(row("Barrels (ammunition)",
                crates + ", room for " + room,
                crates <= 0 ? BAD : room <= 0 ? WARN : GOOD, -1));
        // The crates' total capacity is the shells already in them plus the room still free.
        int space = shells + room;
        // With a cap configured the shells are measured against it, otherwise
        // against what the crates can hold.
        rows.add(row("Shells in the crates",
                cap > 0 ? shells + " / " + cap + " (cap)" : shells + " / " + space,
                shells > 0 ? GOOD : BAD,
                cap > 0 ? pctOf(shells, cap) : pctOf(shells, space)));
        rows.add(row("Per tank sent out", String.valueOf(VRConfig.COMMON.TANK_AMMO_PER_LOAD.get()), NEUTRAL, -1));
        int chestIron = TankMagazine.stocked(level, f, Items.f_42416_);
        int chestPowder = TankMagazine.stocked(level, f, Items.f_42403_);
        // Each material counts twice over: the village stock plus what sits in this factory's
        // chests.
        int iron = VillageEquipmentStock.get(f, "iron_ingot") + chestIron;
        int powder = VillageEquipmentStock.get(f, "minecraft:gunpowder") + chestPowder;
        int needIron = VRConfig.COMMON.TANK_AMMO_IRON_PER_BATCH.get();
        int needPowder = VRConfig.COMMON.TANK_AMMO_POWDER_PER_BATCH.get();
        int perBatch = VRConfig.COMMON.TANK_AMMO_PER_BATCH.get();
        // The && binds tighter than ||, so this reads (cap set and reached) or (no room). A cap of
        // zero or less disables the cap test.
        boolean full = cap > 0 && shells >= cap || room <= 0;
        // Only iron gates the batch here; a gunpowder shortage is shown as a warning, not as a
        // block.
        boolean paid = iron >= needIron;
        // Fullness is checked before iron, so a full magazine reads as paused even when iron is
        // short.
        String batchState = full
                ? room <= 0 ? "no room in the crates - production paused" : "at the cap - production paused"
                : !paid ? "waiting on iron"
                : perBatch + " shells, about every " + expectedGap(eff);
        rows.add(row("Next batch", batchState, full ? NEUTRAL : paid ? GOOD : BAD, -1));
        rows.add(row("Iron per batch",
                iron + inChests(chestIron) + " / " + needIron,
                iron >= needIron ? GOOD : BAD, pctOf(iron, needIron)));
        // The order row appears only when an order has been recorded for this faction.
        String order = FactoryOrders.lastOrder(f.id);
        if (order != null) rows.add(row("", "last order: " + order, NEUTRAL, -1));
        rows.add(row("Gunpowder per batch",
                powder + inChests(chestPowder) + " / " + needPowder,
                powder >= needPowder ? GOOD : WARN, pctOf(powder, needPowder)));
        if (powder < needPowder) {
            rows.add(row("", "gunpowder is bought when short", NEUTRAL, -1));
        }

        // ── armour ───────────────────────────────────────────────────────────
        rows.add(row("ARMOUR", "", HEAD, -1));
        boolean teched = TechAccess.isActive(f, Technology.BATTLE_TANKS);
        rows.add(row("Battle Tanks researched", teched ? "yes" : "NO", teched ? GOOD : BAD, -1));
        int parked = TankStock.at(site.center);
        int max = VRConfig.COMMON.TANK_MAX_PER_VILLAGE.get();
        // The multiplication is done in long, and the bar is left out when no maximum is
        // configured.
        rows.add(row("Tanks in the shed", parked + " / " + max,
                parked > 0 ? GOOD : NEUTRAL,
                max > 0 ? (int) Math.min(100, parked * 100L / max) : -1));
        // One line per deployed tank, showing where its objective is.
        List<TankParty.Deployment> out = TankManager.deployedFromCenter(site.center);
        if (out.isEmpty()) {
            rows.add(row("Out at a fight", "none", NEUTRAL, -1));
        } else {
            rows.add(row("Out at a fight", out.size()
                    + (out.size() == 1 ? " tank" : " tanks"), WARN, -1));
            for (TankParty.Deployment d : out) {
                // A tank counts as live only if its vehicle id is known and that entity is found
                // in this level; otherwise its row is marked out of sight.
                boolean live = d.vehicleId != null && level.m_8791_(d.vehicleId) != null;
                // Only the objective's x and z coordinates are shown.
                String where = d.objective == null ? "unknown"
                        : d.objective.m_123341_() + ", " + d.objective.m_123343_();
                rows.add(row("", "-> " + where + (live ? "" : " (out of sight)"), NEUTRAL, -1));
            }
        }
        Long asmAt = TankStock.assemblyDoneAt(site.center);
        if (asmAt != null) {
            // Once the deadline has passed, the time left is clamped at zero, and eta shows "any
            // moment".
            long left = Math.max(0L, asmAt - dayNow);
            // Full assembly time at the current efficiency, for the progress bar.
            long total = Math.max(1L,
                    Math.round(VRConfig.COMMON.TANK_ASSEMBLY_TICKS.get() / Math.max(0.05, eff)));
            rows.add(row("Hull on the line", "ready in " + eta(left), GOOD,
                    (int) Math.min(100, (total - left) * 100L / total)));
        } else {
            rows.add(row("Hull on the line", "nothing under way", NEUTRAL, -1));
        }
        int costIron = VRConfig.COMMON.TANK_COST_IRON.get();
        int costGold = VRConfig.COMMON.TANK_COST_GOLD.get();
        // Materials in the factory's own chests count towards the hull too.
        int chestGold = TankMagazine.stocked(level, f, Items.f_42417_);
        int gold = VillageEquipmentStock.get(f, "gold_ingot") + chestGold;
        rows.add(row("Iron for the next hull",
                iron + inChests(chestIron) + " / " + costIron, iron >= costIron ? GOOD : WARN, -1));
        rows.add(row("Gold for the next hull",
                gold + inChests(chestGold) + " / " + costGold, gold >= costGold ? GOOD : WARN, -1));
        // The footnote explaining "(+n)" appears only when some chest actually holds iron,
        // gunpowder or gold.
        if (chestIron + chestPowder + chestGold > 0) {
            rows.add(row("", "(N) is what is sitting in this factory's own chests", NEUTRAL, -1));
        }

        // If the faction has no id, the title falls back to "factory".
        String title = "Machinist Foreman - " + (f.id == null ? "factory" : f.id);
        return new S2CFactoryData(title, rows);
    }

    /**
     * Push this factory's live report to players of the owning team within
     * {@link #PUSH_RANGE} of its anchor.
     */
    public static void pushLive(ServerLevel level, VillageProductionManager.Site site,
                                VillageFaction f) {
        // The push is skipped for any site that is not a tank factory or that lacks an anchor or a
        // faction.
        if (site == null || site.anchor == null || f == null
                || site.subtype != ProductionSubtype.TANK_FACTORY)
            return;
        S2CFactoryData msg = null;
        for (ServerPlayer p : level.m_6907_()) {
            // Squared distance is compared with the squared range, measured to the centre of the
            // anchor block in x and z.
            if (p.m_20275_(site.anchor.m_123341_() + 0.5, site.anchor.m_123342_(),
                    site.anchor.m_123343_() + 0.5) > PUSH_RANGE * PUSH_RANGE) continue;
            // The player's scoreboard team name must equal the faction id; a player with no team
            // is skipped.
            var team = p.m_5647_() == null ? null : p.m_5647_().m_5758_();
            if (team == null || !team.equals(f.id)) continue;
            if (msg == null) {
                // Built once and shared by every player it goes to.
                S2CFactoryData built = build(level, site, f);
                // The built rows are copied into a message whose third argument is false, unlike
                // the two-argument form that build returns.
                msg = new S2CFactoryData(built.title, built.rows, false);
            }
            VRNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        }
    }

    /** Time left as seconds, minutes, or days with the minutes beside them. */
    private static String eta(long ticks) {
        // For example, 1500 ticks reads "75s", 3000 reads "2 min", and 48 000 reads "2.0d (40
        // min)".
        if (ticks <= 0L) return "any moment";
        long secs = ticks / 20L;
        if (secs < 90) return secs + "s";
        if (ticks < 24000L) return (secs / 60L) + " min";
        return shortDays(ticks) + " (" + (secs / 60L) + " min)";
    }

    /** Ticks as days, one decimal below ten days. */
    private static String shortDays(long ticks) {
        // For example, 12 000 ticks gives "0.5d", and 300 000 ticks gives 12.5 days, which rounds
        // to "13d".
        double d = ticks / 24000.0;
        return (d < 10.0 ? String.format("%.1f", d) : String.valueOf(Math.round(d))) + "d";
    }

    /** have/need as a whole percentage capped at 100; 100 when nothing is needed. */
    private static int pctOf(int have, int need) {
        // The product is computed in long before dividing; for example, 30 of 40 gives 75, and 90
        // of 40 is capped at 100.
        if (need <= 0) return 100;
        return (int) Math.min(100L, have * 100L / need);
    }

    /** " (+n)" when those units are stocked in this factory's own chests. */
    private static String inChests(int n) {
        return n > 0 ? " (+" + n + ")" : "";
    }

    /**
     * Expected time between ammunition batches: one every
     * {@link #ECONOMY_CYCLE_TICKS}, stretched by the line's efficiency.
     */
    private static String expectedGap(double eff) {
        // For example, full efficiency gives 3000 ticks, or "2.5 min", and half efficiency doubles
        // that to "5.0 min".
        if (eff <= 0.0) return "never - the line is stopped";
        long ticks = Math.round(ECONOMY_CYCLE_TICKS / eff);
        long secs = ticks / 20L;
        return secs < 90 ? secs + "s" : String.format("%.1f min", secs / 60.0);
    }

    private static S2CFactoryData.Row row(String label, String value, int tone, int bar) {
        return new S2CFactoryData.Row(label, value, tone, bar);
    }

    /**
     * Whole seconds, truncated; for example, 39 ticks reads "1s".
     */
    private static String secs(long ticks) {
        if (ticks <= 0) return "any moment";
        return (ticks / 20) + "s";
    }

    /**
     * Service time in days. A day is 24 000 ticks; under a tenth of one reads
     * "just hired".
     */
    private static String days(long ticks) {
        // For example, 1200 ticks is 0.05 days and reads "just hired", while 36 000 ticks reads
        // "1.5 days".
        double d = ticks / 24000.0;
        if (d < 0.1) return "just hired";
        return (d < 10.0 ? String.format("%.1f", d) : String.valueOf(Math.round(d))) + " days";
    }
}
