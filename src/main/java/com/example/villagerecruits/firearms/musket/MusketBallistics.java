package com.example.villagerecruits.firearms.musket;

import java.lang.reflect.Field;

/**
 * Reads MusketMod's ballistics settings by reflection to size rifling: a rifled musket fires with
 * the spread of MusketMod's own scoped musket, so its factor is the scoped deviation over the
 * plain musket's. Unreadable settings leave the factor at 1 (plain musket) with a reason.
 */
public final class MusketBallistics {

    private MusketBallistics() {}

    private static final String CONFIG_CLASS = "ewewukek.musketmod.Config";

    private static boolean probed;
    private static float factor = 1.0F;
    private static String failure;

    private static synchronized void probe() {
        if (probed) return;
        probed = true;
        try {
            Class<?> cfg = Class.forName(CONFIG_CLASS);
            float musket = readFloat(cfg, "musketBulletStdDev");
            float scoped = readFloat(cfg, "scopedMusketBulletStdDev");
            if (musket <= 0.0F || scoped <= 0.0F) {
                failure = "MusketMod spread values are not positive (" + musket + ", " + scoped + ")";
                factor = 1.0F;
                return;
            }
            factor = Math.min(1.0F, scoped / musket);
            failure = null;
        } catch (Throwable t) {
            factor = 1.0F;
            failure = "MusketMod config not readable: " + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " " + t.getMessage() : "");
        }
    }

    private static float readFloat(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = cls.getField(name);
        Object v = f.get(null);
        if (v instanceof Number n) return n.floatValue();
        throw new NoSuchFieldException(name + " is not a number");
    }

    /** True when MusketMod's spread settings were read. */
    public static boolean resolved() {
        probe();
        return failure == null;
    }

    /** Why the settings could not be read, or null when they were. */
    public static String failureReason() {
        probe();
        return failure;
    }

    /** Spread multiplier of a rifled shot (at most 1; 1 when unresolved). */
    public static float spreadFactor() {
        probe();
        return factor;
    }
}
