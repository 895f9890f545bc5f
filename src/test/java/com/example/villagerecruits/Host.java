package com.example.villagerecruits;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;

/**
 * The console host, started once for the whole test run (Forge's event bus, the configs and the
 * registries are process-wide): each test types lines into it and reads what came back.
 */
public final class Host {

    /**
     * One host for the whole JVM: every test class shares its world, its player and its
     * registries.
     */
    private static Main host;
    private static Path gameDir;

    private Host() {}

    /** The running host, started on first use in a fresh game directory. */
    public static synchronized Main get() {
        // get is synchronized, so the host is started only once. A failed start throws
        // IllegalStateException, and the next call tries again.
        if (host == null) {
            try {
                // A new temporary directory, so no world from an earlier run is loaded.
                gameDir = Files.createTempDirectory("vr-host");
                host = Main.start(gameDir, "Player");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** The game directory the host runs in. */
    public static Path gameDir() {
        get();
        return gameDir;
    }

    /** Types each line into the host, as on its console, and returns everything printed meanwhile. */
    public static String type(String... lines) {
        Main h = get();
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Everything printed while the lines run is captured, from any thread.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) h.handle(line);
        } finally {
            // The real output is restored even if a line throws.
            System.setOut(old);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        // The capture is echoed to the real output, so the run's log still shows it.
        old.print(out);
        return out;
    }
}
