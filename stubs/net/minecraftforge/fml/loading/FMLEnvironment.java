// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the physical side this process runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Facts about the running environment. */
public final class FMLEnvironment {
    /** The physical side: this process is a dedicated server. */
    public static final Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
