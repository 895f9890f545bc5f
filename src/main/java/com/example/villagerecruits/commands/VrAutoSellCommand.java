/*
 * Prints a diagnostic report explaining why a village faction does or does not auto-sell.
 * `resolve` chooses the seller. `report` then prints five sections in order: gate verdicts,
 * per-resource stock against its floor, buyer counts, global-trade state and throughput settings.
 * Each gate is evaluated and printed on its own, and no failed gate stops the report. As a result,
 * every failing condition shows up in a single run. Output goes through `line` and `gate`, which
 * share one coloured-message format.
 */
package com.example.villagerecruits.commands;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.economy.merchant.MerchantData;
import com.example.villagerecruits.economy.merchant.MerchantGlobalTrade;
import com.example.villagerecruits.economy.merchant.MerchantPricing;
import com.example.villagerecruits.economy.merchant.MerchantResources;
import com.example.villagerecruits.economy.merchant.VillageMerchantManager;
import com.example.villagerecruits.entities.ai.FactionTargeting;
import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.workers.PlayerBuildConsent;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrautosell [faction]} — admin diagnostics for the auto-sell gate
 * chain.
 *
 * <p>Lists the verdict per gate, then per resource the stock against its
 * threshold and reserve, then how many buyer factions are near, worldwide or
 * excluded as enemies, and the global-trade and throughput settings. Without a
 * faction name the nearest village faction is used.
 */
public final class VrAutoSellCommand {

    private VrAutoSellCommand() {}

    /**
     * The bare literal passes a null name, which makes `resolve` fall back to the nearest faction.
     * `StringArgumentType.string()` accepts a single word or a quoted string.
     */
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.<CommandSourceStack>m_82127_("vrautosell")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> report(ctx, null))
                        .then(Commands.m_82129_("faction", StringArgumentType.string())
                                .executes(ctx -> report(ctx,
                                        StringArgumentType.getString(ctx, "faction"))));
        event.getDispatcher().register(root);
    }

    /**
     * Returns 0 only when no seller can be resolved. Otherwise it returns 1, even when gates fail,
     * because the command reports rather than enforces.
     */
    private static int report(CommandContext<CommandSourceStack> ctx, String factionId) {
        var src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        VillageFaction seller = resolve(src, factionId);
        if (seller == null) return 0;

        line(src, "Auto-sell report for " + seller.id, ChatFormatting.GOLD);

        // ---- Gates ----
        boolean merchants = VillageMerchantManager.enabled();
        gate(src, "merchants enabled", merchants,
                "the whole merchant system is off in config");
        boolean autoSell = VRConfig.COMMON.MERCHANT_AUTOSELL_ENABLED.get();
        gate(src, "auto-sell enabled", autoSell,
                "merchantAutoSellEnabled = false in economy.toml");
        boolean isPlayer = PlayerBuildConsent.isPlayerFaction(seller.id);
        gate(src, "is a player faction", isPlayer,
                "AI villages never auto-sell (sellers must be player factions)");
        boolean master = MerchantData.autoSellMaster(seller.id);
        gate(src, "master toggle ON", master,
                "turn auto-sell on in the merchant screen");
        boolean hasCapital = seller.center != null;
        gate(src, "has a capital", hasCapital,
                "the earnings need a capital to be paid into");

        // ---- Per resource in stock: floor, surplus, and whether it is active ----
        List<MerchantResources.Res> all = MerchantResources.all();
        int activeCount = 0;
        line(src, "Resources (active = opted in for auto-sell):", ChatFormatting.AQUA);
        for (MerchantResources.Res res : all) {
            int stock = MerchantPricing.currentStock(seller, res);
            // Resources with no stock are skipped and do not count toward `activeCount`. If the
            // only opted-in resources are out of stock, the NO-resource warning is still printed.
            if (stock <= 0) continue;
            boolean active = MerchantData.autoSellActive(seller.id, res.key);
            if (active) activeCount++;
            int threshold = MerchantData.sellThresholdFor(seller.id, res.key);
            int reserve = MerchantData.reserveFor(seller.id, res.key);
            // The floor is the larger of threshold and reserve. With stock 100, threshold 40 and
            // reserve 64, the floor is 64 and the surplus is 36, which shows as SELLABLE. Stock 30
            // gives a surplus of -34, which shows as "no surplus".
            int floor = Math.max(threshold, reserve);
            int surplus = stock - floor;
            String state = active
                    ? (surplus > 0 ? "SELLABLE" : "no surplus")
                    : "NOT ACTIVE";
            // Inactive resources are red whatever their surplus. Active ones are green with a
            // positive surplus and gray otherwise.
            ChatFormatting color = !active ? ChatFormatting.RED
                    : (surplus > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            line(src, "  " + res.key + ": stock " + stock + ", floor " + floor
                    + " (threshold " + threshold + " / reserve " + reserve + "), surplus "
                    + surplus + " — " + state, color);
        }
        if (activeCount == 0) {
            line(src, "  !! NO resource is opted in — this alone stops every sale.",
                    ChatFormatting.RED);
        }

        // ---- Buyer side: AI or player factions, excluding the seller and its enemies ----
        int radius = VRConfig.COMMON.ATTACK_RADIUS.get();
        // The cast to long comes before the multiplication, so a large configured radius cannot
        // overflow int when squared.
        long radiusSq = (long) radius * radius;
        List<BlockPos> sellerCenters =
                VillageFactionManager.getAllCentersOfFaction(seller);
        int near = 0, world = 0, atWar = 0;
        // Null factions, factions without an id and the seller itself are skipped. So are factions
        // that are neither AI villages nor player factions.
        for (VillageFaction buyer : VillageFactionManager.getAllFactions()) {
            if (buyer == null || buyer.id == null || buyer.id.equals(seller.id)) continue;
            boolean ai = VillageFactionManager.isAiVillageFaction(buyer.id);
            if (!ai && !PlayerBuildConsent.isPlayerFaction(buyer.id)) continue;
            // Enemies are counted only in `atWar` and never in `world`. `near` is counted only
            // inside `world`, so it can never exceed it.
            if (FactionTargeting.atWar(seller.id, buyer.id)) { atWar++; continue; }
            world++;
            // Near when any pair of centers is within the attack radius.
            if (withinRadius(sellerCenters, VillageFactionManager.getAllCentersOfFaction(buyer),
                    radiusSq)) {
                near++;
            }
        }
        line(src, "Buyers: " + near + " within attackRadius (" + radius + "), "
                + world + " worldwide, " + atWar + " excluded as enemies",
                near > 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        // The hint appears only when non-enemy buyers exist but none are within range.
        if (near == 0 && world > 0) {
            line(src, "  -> nothing nearby: this is what GLOBAL TRADE is for.",
                    ChatFormatting.YELLOW);
        }

        // ---- Global trade ----
        boolean globalOn = MerchantGlobalTrade.enabled();
        gate(src, "global trade enabled", globalOn,
                "merchantGlobalTradeEnabled = false in economy.toml");
        // The cooldown line is printed only when global trade is on, since `isDue` matters only
        // then.
        if (globalOn) {
            boolean due = MerchantGlobalTrade.isDue(level, seller.id);
            line(src, "  global cooldown: " + (due ? "READY" : "waiting") + " ("
                    + VRConfig.COMMON.MERCHANT_GLOBAL_TRADE_COOLDOWN_TICKS.get()
                    + " ticks)",
                    due ? ChatFormatting.GREEN : ChatFormatting.GRAY);
        }

        // ---- Throughput settings ----
        line(src, "Throughput: "
                + VRConfig.COMMON.MERCHANT_AUTOSELL_MAX_UNITS_PER_PASS.get()
                + " units/pass every "
                + VRConfig.COMMON.MERCHANT_AUTOSELL_INTERVAL_TICKS.get() + " ticks",
                ChatFormatting.DARK_AQUA);
        return 1;
    }

    /** Any-pair test of two center lists against the squared radius. */
    private static boolean withinRadius(List<BlockPos> a,
                                        List<BlockPos> b,
                                        long radiusSq) {
        if (a == null || b == null) return false;
        for (BlockPos pa : a) {
            if (pa == null) continue;
            for (BlockPos pb : b) {
                if (pb != null && pa.m_123331_(pb) <= radiusSq) return true;
            }
        }
        return false;
    }

    /**
     * Passing gates print as a green [OK]. Failing gates print as a red [NO] followed by the
     * reason text.
     */
    private static void gate(CommandSourceStack src, String label, boolean ok, String whyNot) {
        if (ok) {
            line(src, "  [OK] " + label, ChatFormatting.GREEN);
        } else {
            line(src, "  [NO] " + label + " — " + whyNot, ChatFormatting.RED);
        }
    }

    /**
     * Resolves the optional faction argument; without one, falls back to the
     * faction owning the nearest center, then the nearest faction. Prints on failure.
     */
    private static VillageFaction resolve(CommandSourceStack src, String factionId) {
        // A blank name is treated like no name. A given name that matches nothing prints an error
        // and returns null, with no fallback to the nearest faction.
        if (factionId != null && !factionId.isBlank()) {
            VillageFaction f = VillageFactionManager.getFaction(factionId);
            if (f == null) line(src, "No faction '" + factionId + "'.", ChatFormatting.RED);
            return f;
        }
        // The command source's position is turned into a block position, which is used for both
        // nearest-faction lookups.
        BlockPos here = BlockPos.m_274446_(src.m_81371_());
        VillageFaction near = VillageFactionManager.getFactionOwningNearestCenter(
                src.m_81372_(), here);
        if (near == null) {
            // This is the second fallback, used only when no faction owns the nearest center.
            near = VillageFactionManager.getNearestFaction(src.m_81372_(), here);
        }
        if (near == null) {
            line(src, "No village faction nearby — name one explicitly.", ChatFormatting.RED);
        }
        return near;
    }

    /**
     * The `false` argument is passed through unchanged to every report line, and the message is
     * built lazily inside the supplier.
     */
    private static void line(CommandSourceStack src, String text, ChatFormatting color) {
        src.m_288197_(() -> Component.m_237113_(text).m_130940_(color), false);
    }
}
