// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the physical side this process runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Facts about the running environment. */
public final class FMLEnvironment {
    /**
     * The physical side: this process is a dedicated server. Not final (Forge's is) so that a
     * test can let the same process play its client too while it runs client-side handlers.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
