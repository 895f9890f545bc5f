package com.example.villagerecruits.commands;

import com.example.villagerecruits.faction.VillageFaction;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.cityplan.CityPlan;
import com.example.villagerecruits.structures.cityplan.CityPlanManager;
import com.example.villagerecruits.structures.cityplan.Plot;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;
import com.example.villagerecruits.tanks.FactoryGuards;
import com.example.villagerecruits.tanks.TankBridge;
import com.example.villagerecruits.tanks.TankMagazine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * {@code /vrtanks} - battle tanks of the player's faction.
 *
 * <ul>
 *   <li><b>{@code /vrtanks}</b> - the factory and magazine line, each tank factory's guard report
 *       (guards, footprint, posts), how the factory watch treats you, and what was found of the tanks mod.</li>
 *   <li><b>{@code /vrtanks posts clear}</b> - operator: forget the factories' declared guard posts;
 *       the guards go back to the derived door and stores.</li>
 *   <li><b>{@code /vrtanks factory}</b> - operator: the next undecided lot of the city plan becomes
 *       a tank factory, which the builder's own pick never chooses.</li>
 * </ul>
 */
public final class VrTanksCommand {

    private VrTanksCommand() {}

    /** @param event command event */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("vrtanks")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("posts").requires(s -> s.m_6761_(2))
                    .then(Commands.m_82127_("clear").executes(ctx -> clearPosts(ctx.getSource()))))
                .then(Commands.m_82127_("factory").requires(s -> s.m_6761_(2))
                    .executes(ctx -> forceFactory(ctx.getSource()))));
    }

    private static int status(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        ServerPlayer p = src.m_230896_();
        VillageFaction own = VillageFactionManager.getFactionForPlayer(p);
        // Outside a faction, the nearest village is the one whose factory the player would walk into.
        VillageFaction f = own != null ? own
                : VillageFactionManager.getFactionOwningNearestCenter(level, BlockPos.m_274446_(src.m_81371_()));
        if (f != null) {
            say(src, f.id + " " + TankMagazine.describe(level, f));
            for (VillageProductionManager.Site s : factories(f)) {
                say(src, "  factory at " + s.anchor.m_123341_() + ", " + s.anchor.m_123342_() + ", "
                        + s.anchor.m_123343_() + ": " + FactoryGuards.describe(level, s, f));
            }
            if (p != null) say(src, "  watch: " + FactoryGuards.explainAccess(p, f));
        }
        say(src, "tanks mod: " + TankBridge.describe());
        return 1;
    }

    private static int clearPosts(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        VillageFaction f = ownFaction(src);
        if (f == null) return 0;
        List<VillageProductionManager.Site> sites = factories(f);
        if (sites.isEmpty()) {
            src.m_81352_(Component.m_237113_(TankMagazine.describe(level, f)));
            return 0;
        }
        int cleared = 0;
        for (VillageProductionManager.Site s : sites) {
            cleared += s.guardPosts.size();
            s.guardPosts.clear();
            FactoryGuards.forgetPosts(s);
        }
        VillageProductionManager.markDirtyExternal(level);
        say(src, "Cleared " + cleared + " guard post(s); the guards go back to the derived door and stores.");
        return 1;
    }

    private static int forceFactory(CommandSourceStack src) {
        ServerLevel level = src.m_81372_();
        VillageFaction f = ownFaction(src);
        if (f == null) return 0;
        CityPlanManager.ensureLoaded(level);
        CityPlan plan = CityPlanManager.getByCenter(f.center);
        if (plan == null) {
            src.m_81352_(Component.m_237113_(f.id + " has no city plan yet."));
            return 0;
        }
        // The builder starts lots in this order and keeps a lot whose structure is already decided.
        List<Plot> order = new ArrayList<>(plan.plots);
        order.sort(Comparator.comparingInt(q -> q.priority));
        for (Plot q : order) {
            if (q.built || q.anchor == null || q.structureKey != null) continue;
            q.productionSubtype = ProductionSubtype.TANK_FACTORY.name();
            q.structureKey = ProductionSubtype.TANK_FACTORY.structureKey;
            CityPlanManager.markDirty(level);
            BlockPos a = q.anchor;
            say(src, "The lot at " + a.m_123341_() + ", " + a.m_123342_() + ", " + a.m_123343_()
                    + " will be built as a tank factory.");
            return 1;
        }
        src.m_81352_(Component.m_237113_(f.id + " has no undecided lot left."));
        return 0;
    }

    /** The player's faction, or null once he is told he has none. */
    private static VillageFaction ownFaction(CommandSourceStack src) {
        VillageFaction f = VillageFactionManager.getFactionForPlayer(src.m_230896_());
        if (f == null) src.m_81352_(Component.m_237113_("You are not in a faction."));
        return f;
    }

    /** The faction's tank factories. */
    private static List<VillageProductionManager.Site> factories(VillageFaction f) {
        List<VillageProductionManager.Site> out = new ArrayList<>();
        for (VillageProductionManager.Site s : VillageProductionManager.sitesOf(f.id)) {
            if (s.subtype == ProductionSubtype.TANK_FACTORY && s.anchor != null) out.add(s);
        }
        return out;
    }

    private static void say(CommandSourceStack src, String line) {
        src.m_288197_(() -> Component.m_237113_(line), false);
    }
}
