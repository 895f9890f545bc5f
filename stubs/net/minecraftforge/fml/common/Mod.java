// Stand-in for Forge's net.minecraftforge.fml.common.Mod: marks the mod class; EventBusSubscriber marks auto-registered listeners.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

/** Marks a mod's entry class; the loader constructs it once. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in mods.toml. */
    String value();

    /** Marks a class whose static listeners the loader registers on an event bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** The sides on which the class is registered. */
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        /** The mod the subscriber belongs to. */
        String modid() default "";

        /** The bus to register on. */
        Bus bus() default Bus.FORGE;

        /** The two event buses. */
        enum Bus {
            /** The game's bus, {@code MinecraftForge.EVENT_BUS}. */
            FORGE,
            /** The mod's own loading bus. */
            MOD
        }
    }
}
