// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerType (SRG names kept): the biome styles of villagers and the pick by biome.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public final class VillagerType {

    /** DESERT. */
    public static final VillagerType f_35819_ = new VillagerType("desert");
    /** JUNGLE. */
    public static final VillagerType f_35820_ = new VillagerType("jungle");
    /** PLAINS. */
    public static final VillagerType f_35821_ = new VillagerType("plains");
    /** SAVANNA. */
    public static final VillagerType f_35822_ = new VillagerType("savanna");
    /** SNOW. */
    public static final VillagerType f_35823_ = new VillagerType("snow");
    /** SWAMP. */
    public static final VillagerType f_35824_ = new VillagerType("swamp");
    /** TAIGA. */
    public static final VillagerType f_35825_ = new VillagerType("taiga");

    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    /** byBiome: the type the game gives each vanilla biome, plains otherwise. */
    public static VillagerType m_204073_(Holder<Biome> biome) {
        String path = biome.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        if (path.contains("desert") || path.contains("badlands")) return f_35819_;
        if (path.contains("jungle")) return f_35820_;
        if (path.contains("savanna")) return f_35822_;
        if (path.startsWith("snowy") || path.startsWith("frozen") || path.equals("ice_spikes")
                || path.equals("grove") || path.equals("jagged_peaks")) return f_35823_;
        if (path.contains("swamp")) return f_35824_;
        if (path.contains("taiga")) return f_35825_;
        return f_35821_;
    }

    @Override
    public String toString() { return name; }
}
