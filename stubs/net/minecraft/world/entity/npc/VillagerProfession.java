// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.VillagerProfession (SRG names kept): a profession's name and the job sites it may acquire.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

public final class VillagerProfession {

    /** ALL_ACQUIRABLE_JOBS: any job-site POI. */
    public static final Predicate<Holder<PoiType>> f_219627_ = PoiTypes::isJobSite;

    /** NONE: may take any job site. */
    public static final VillagerProfession f_35585_ = new VillagerProfession("none", f_219627_);
    /** NITWIT: never takes a job site. */
    public static final VillagerProfession f_35596_ = new VillagerProfession("nitwit", h -> false);

    private final String name;
    /**
     * The game also keeps a held-job-site test and work sound.
     */
    private final Predicate<Holder<PoiType>> acquirableJobSite;

    private VillagerProfession(String name, Predicate<Holder<PoiType>> acquirableJobSite) {
        this.name = name;
        this.acquirableJobSite = acquirableJobSite;
    }

    /** acquirableJobSite: the job sites this profession may claim. */
    public Predicate<Holder<PoiType>> f_219628_() { return acquirableJobSite; }

    @Override
    public String toString() { return name; }
}
