// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths: the game and config directories.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Well-known directories, relative to the game directory. */
public enum FMLPaths {
    /** The game directory. */
    GAMEDIR(""),
    /** The config directory, {@code <gamedir>/config}. */
    CONFIGDIR("config");

    // The working directory unless the host sets another.
    private static Path gameDir = Paths.get("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** This directory's path. */
    public Path get() {
        // Unlike Forge, this never creates the directory.
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Host-only: sets the game directory the others are resolved against. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
