package com.example.villagerecruits.tanks;

import com.example.villagerecruits.structures.production.ProductionSiteGeometry;
import com.example.villagerecruits.structures.production.ProductionSubtype;
import com.example.villagerecruits.structures.production.VillageProductionManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

/**
 * Keeps the signs around a tank factory written. A sign found blank on both
 * faces gets back the front text last seen on it, or, if none was seen,
 * "Input Materials" / "Here".
 */
public final class FactorySign {

    private FactorySign() {}

    private static final Component LINE_1 = Component.m_237113_("Input Materials");
    private static final Component LINE_2 = Component.m_237113_("Here");

    /** Ticks between scans: every 200 ticks, i.e. ten seconds. */
    private static final long INTERVAL = 200L;

    /** Last non-blank front text seen on each sign, keyed by packed block position. */
    private static final Map<Long, String[]> REMEMBERED = new HashMap<>();

    /**
     * Forgets every remembered text. Signs found blank afterwards get the default lines.
     */
    public static void reset() { REMEMBERED.clear(); }

    public static void tick(ServerLevel level, VillageProductionManager.Site site) {
        if (level == null || site == null) return;
        if (site.subtype != ProductionSubtype.TANK_FACTORY) return;
        // The scan only runs when the clock value is a multiple of INTERVAL. A call that lands on
        // any other value does nothing.
        if (level.m_46467_() % INTERVAL != 0L) return;

        // Half the footprint plus a margin, and never less than eight blocks.
        int reach = Math.max(8,
                ProductionSiteGeometry.footprintSide(level, site.anchor, site.structureKey) / 2 + 2);

        BlockPos a = site.anchor;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                // (x >> 4, z >> 4) are chunk coordinates. A column whose chunk fails this check is
                // skipped without reading any of its blocks.
                if (!level.m_7232_((a.m_123341_() + x) >> 4, (a.m_123343_() + z) >> 4)) continue;
                // Only a band from two below to six above the anchor is scanned; signs outside it
                // are never kept.
                for (int y = -2; y <= 6; y++) {
                    BlockPos p = a.m_7918_(x, y, z);
                    if (level.m_7702_(p) instanceof SignBlockEntity sign) {
                        keepWriting(level, sign);
                    }
                }
            }
        }
    }

    /**
     * Rewrites a sign blank on both faces; otherwise remembers its front text.
     * Only the messages are set, so colour and glow stay as they are.
     */
    private static void keepWriting(ServerLevel level, SignBlockEntity sign) {
        long key = sign.m_58899_().m_121878_();
        if (isBlank(sign.m_277142_()) && isBlank(sign.m_277159_())) {
            // Restore what was written before, or the default two lines.
            String[] was = REMEMBERED.get(key);
            SignText front = sign.m_277142_();
            if (was != null) {
                // All four remembered lines are written back, blank ones included.
                for (int i = 0; i < 4; i++) {
                    front = front.m_276913_(i, Component.m_237113_(was[i]));
                }
            } else {
                // The default fills only the two middle lines, 1 and 2.
                front = front.m_276913_(1, LINE_1).m_276913_(2, LINE_2);
            }
            sign.m_276956_(front, true);
            sign.m_6596_();
            // Let clients see the new text.
            level.m_7260_(sign.m_58899_(), sign.m_58900_(), sign.m_58900_(), 3);
            return;
        }

        // The sign has text: remember the front for when it is next found blank.
        REMEMBERED.put(key, read(sign.m_277142_()));
    }

    /** The front face, line by line, as strings — so they can be written back. */
    private static String[] read(SignText text) {
        String[] out = new String[4];
        for (int i = 0; i < 4; i++) {
            // A null face reads as four empty strings.
            out[i] = text == null ? "" : text.m_277138_(i, false).getString();
        }
        return out;
    }

    private static boolean isBlank(SignText text) {
        if (text == null) return true;
        for (int i = 0; i < 4; i++) {
            if (!text.m_277138_(i, false).getString().isBlank()) return false;
        }
        return true;
    }
}
