// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: one [[mods]] entry of a mods.toml.
package net.minecraftforge.forgespi.language;

/** What a mod's mods.toml says about it. */
public interface IModInfo {
    /** The mod id. */
    String getModId();

    /** The mod's version, whose {@code toString()} gives the version text. */
    Object getVersion();

    /** The mod's display name. */
    String getDisplayName();
}
