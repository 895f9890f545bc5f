// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes (SRG names kept): the keys of the POI kinds the callers name, and which kinds are job sites.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {

    /** HOME: beds. */
    public static final ResourceKey<PoiType> f_218060_ = key("home");
    /** MEETING: bells. */
    public static final ResourceKey<PoiType> f_218061_ = key("meeting");

    /** The vanilla job-site kinds, one per profession. */
    private static final Set<String> JOB_SITES = Set.of("armorer", "butcher", "cartographer", "cleric", "farmer",
            "fisherman", "fletcher", "leatherworker", "librarian", "mason", "shepherd", "toolsmith", "weaponsmith");

    private static ResourceKey<PoiType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256805_, new ResourceLocation("minecraft", name));
    }

    /** Whether a POI is one of the job-site kinds. */
    public static boolean isJobSite(Holder<PoiType> holder) {
        return holder.m_203543_().map(k -> JOB_SITES.contains(k.m_135782_().m_135815_())).orElse(false);
    }
}
