// Stand-in for Forge's net.minecraftforge.fml.DistExecutor: runs code only on the given physical side.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Runs side-specific code. */
public final class DistExecutor {
    private DistExecutor() {
    }

    /** Runs the supplied runnable when this process is the given side; does nothing otherwise. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
