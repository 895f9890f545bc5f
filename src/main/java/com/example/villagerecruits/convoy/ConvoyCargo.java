package com.example.villagerecruits.convoy;

import com.example.villagerecruits.economy.materials.ResourceFamily;
import com.example.villagerecruits.economy.materials.VillageEquipmentStock;
import com.example.villagerecruits.economy.materials.VillageMaterialStock;
import com.example.villagerecruits.faction.VillageFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * What a convoy is carrying. Data only: this moves {@code int} amounts between
 * faction stocks and the convoy's ledger and nothing else.
 */
public final class ConvoyCargo {

    private ConvoyCargo() {}

    /** One material line or one equipment line. */
    public static final class Line {

        /** Non-null for a material line; null for an equipment line. */
        public final ResourceFamily family;

        /** Non-null for an equipment line; null for a material line. */
        public final String key;

        /** Amount currently in the hold. */
        public int units;

        private Line(ResourceFamily family, String key, int units) {
            this.family = family;
            this.key = key;
            this.units = units;
        }

        public static Line material(ResourceFamily family, int units) {
            return new Line(family, null, units);
        }

        public static Line equipment(String key, int units) {
            return new Line(null, key, units);
        }

        public boolean isMaterial() { return family != null; }

        /** A human label for logs and the status line. */
        public String label() {
            return isMaterial() ? family.name().toLowerCase(Locale.ROOT) : key;
        }
    }

    /**
     * Takes what a line asks for out of the sending faction's stock. The line is
     * left holding what was actually taken, which is also returned.
     */
    public static int load(ServerLevel level, VillageFaction from, Line line) {
        // A request of zero or less takes nothing and leaves the line unchanged.
        if (level == null || from == null || line == null || line.units <= 0) return 0;
        int taken = line.isMaterial()
                ? VillageMaterialStock.take(level, from, line.family, line.units)
                : VillageEquipmentStock.take(level, from, line.key, line.units);
        // The line shrinks to what the stock gave, and a negative result counts as zero. Asking
        // for 64 wood when 40 are stocked leaves the line at 40.
        line.units = Math.max(0, taken);
        return line.units;
    }

    /** Adds the cargo to the receiving faction's stock, materials and equipment alike. */
    public static void deliver(ServerLevel level, VillageFaction to, List<Line> cargo) {
        if (level == null || to == null || cargo == null) return;
        for (Line l : cargo) {
            // Lines are not emptied here, so delivering the same cargo twice adds it twice.
            if (l == null || l.units <= 0) continue;
            if (l.isMaterial()) VillageMaterialStock.add(level, to, l.family, l.units);
            else VillageEquipmentStock.add(level, to, l.key, l.units);
        }
    }

    /** Total units aboard, materials and equipment together. */
    public static int totalUnits(List<Line> cargo) {
        int n = 0;
        // Negative amounts count as zero in the total.
        if (cargo != null) for (Line l : cargo) if (l != null) n += Math.max(0, l.units);
        return n;
    }

    /** E.g. "64 wood, 6 arrow"; "nothing" when the hold is empty. */
    public static String describe(List<Line> cargo) {
        // An empty list and a list of only empty lines both read "nothing".
        if (cargo == null || cargo.isEmpty()) return "nothing";
        StringBuilder sb = new StringBuilder();
        for (Line l : cargo) {
            if (l == null || l.units <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(l.units).append(' ').append(l.label());
        }
        return sb.length() == 0 ? "nothing" : sb.toString();
    }

    // ----- persistence -----------------------------------------------------

    public static ListTag save(List<Line> cargo) {
        ListTag out = new ListTag();
        if (cargo == null) return out;
        for (Line l : cargo) {
            // Lines with no units are not written, so they are gone after a reload.
            if (l == null || l.units <= 0) continue;
            CompoundTag t = new CompoundTag();
            // Each entry holds either "Fam" or "Key", never both; the reader checks "Fam" first.
            if (l.isMaterial()) t.m_128359_("Fam", l.family.name());
            else t.m_128359_("Key", l.key);
            t.m_128405_("N", l.units);
            out.add(t);
        }
        return out;
    }

    /**
     * Same name as the stock-taking load() above. This overload only reads saved entries and
     * touches no faction stock.
     */
    public static List<Line> load(ListTag list) {
        List<Line> out = new ArrayList<>();
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int n = t.m_128451_("N");
            if (n <= 0) continue;
            // Unknown family names and empty keys are dropped rather than failing the whole list.
            if (t.m_128425_("Fam", 8)) {
                ResourceFamily f = ResourceFamily.parse(t.m_128461_("Fam"));
                if (f != null) out.add(Line.material(f, n));
            } else if (t.m_128425_("Key", 8)) {
                String k = t.m_128461_("Key");
                if (!k.isEmpty()) out.add(Line.equipment(k, n));
            }
        }
        return out;
    }
}
