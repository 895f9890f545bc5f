// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager (SRG names kept): keeps a level's points of interest by position and answers range queries.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {

    private final Map<BlockPos, PoiRecord> records = new HashMap<>();

    /** Which records a query counts by their tickets. */
    public enum Occupancy {
        HAS_SPACE(PoiRecord::m_27279_),
        IS_OCCUPIED(PoiRecord::m_27280_),
        ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) {
            this.test = test;
        }

        /** getTest. */
        public Predicate<? super PoiRecord> m_27199_() { return test; }
    }

    /** add: a new point of interest at the position (the level calls this when a POI block is placed). */
    public void m_217919_(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.m_7949_(), new PoiRecord(pos, type));
    }

    /** remove: the POI block at the position is gone. */
    public void m_27079_(BlockPos pos) {
        records.remove(pos);
    }

    /** getInRange: records of matching kind within a square-distance radius of the centre. */
    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        double r2 = (double) radius * radius;
        return records.values().stream()
                .filter(r -> r.m_27257_().m_123331_(center) <= r2)
                .filter(r -> type.test(r.m_218018_()))
                .filter(occupancy.m_27199_());
    }

    /** getCountInRange. */
    public long m_27121_(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return m_27181_(type, center, radius, occupancy).count();
    }

    /** release: frees one ticket of the POI at the position. */
    public boolean m_27154_(BlockPos pos) {
        PoiRecord r = records.get(pos);
        return r != null && r.m_27250_();
    }

    /** getType: the kind of POI at the position. */
    public Optional<Holder<PoiType>> m_27177_(BlockPos pos) {
        PoiRecord r = records.get(pos);
        return r == null ? Optional.empty() : Optional.of(r.m_218018_());
    }
}
