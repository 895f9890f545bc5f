// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiRecord (SRG names kept): one point of interest, its kind and free tickets.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiRecord {

    private final BlockPos pos;
    private final Holder<PoiType> poiType;
    private int freeTickets;

    /** Builds a record with all its tickets free. */
    public PoiRecord(BlockPos pos, Holder<PoiType> poiType) {
        this.pos = pos.m_7949_();
        this.poiType = poiType;
        this.freeTickets = poiType.m_203334_().maxTickets();
    }

    /** getPos. */
    public BlockPos m_27257_() { return pos; }

    /** getPoiType. */
    public Holder<PoiType> m_218018_() { return poiType; }

    /** releaseTicket. */
    protected boolean m_27250_() {
        if (freeTickets >= poiType.m_203334_().maxTickets()) return false;
        freeTickets++;
        return true;
    }

    /** hasSpace. */
    public boolean m_27279_() { return freeTickets > 0; }

    /** isOccupied. */
    public boolean m_27280_() { return freeTickets != poiType.m_203334_().maxTickets(); }
}
