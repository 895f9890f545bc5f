// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: the config types a mod registers.
package net.minecraftforge.fml.config;

/** A mod's config file. */
public final class ModConfig {
    private ModConfig() {
    }

    /** Where a config lives and who reads it. */
    public enum Type {
        /** Read on both sides, from the config directory. */
        COMMON,
        /** Read on the client only. */
        CLIENT,
        /** Read per world by the server. */
        SERVER
    }
}
