/*
 * Drives the /vrversion command through the console host. The plain form must report the version
 * read from mods.toml, and start-up must have written all five config files. The check form is
 * first given an empty URL, then the address of a local HTTP server serving a promotions JSON. The
 * result arrives in the background and is polled before the plain command is expected to show the
 * newer version.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.update.VersionUpdateChecker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** {@code /vrversion} and {@code /vrversion check} through the console host. */
class VersionJobTest {

    @Test
    void startWritesTheFiveConfigFilesAndVersionComesFromModsToml() {
        String out = Host.type("/vrversion");
        assertTrue(out.contains("Village Recruits 1.0.0"), out);
        for (String f : new String[] {"general", "economy", "military", "politics", "building"}) {
            assertTrue(Files.exists(Host.gameDir().resolve("config/village_recruits/" + f + ".toml")), f);
        }
    }

    @Test
    void checkFindsTheNewerVersionOnThePromotionsFile() throws Exception {
        byte[] body = "{\"homepage\":\"https://example.invalid/vr\",\"promos\":{\"1.20.1-latest\":\"1.2.0\"}}"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/promotions_slim.json", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            VRConfig.COMMON.UPDATE_CHECK_ENABLED.set(true);
            VRConfig.COMMON.UPDATE_CHECK_URL.set("");
            // With checking enabled but an empty URL, the check reports there is nothing to do.
            assertTrue(Host.type("/vrversion check").contains("Nothing to do"));

            VRConfig.COMMON.UPDATE_CHECK_URL.set("http://127.0.0.1:" + http.getAddress().getPort() + "/promotions_slim.json");
            assertTrue(Host.type("/vrversion check").contains("Checking for updates"));
            // Waits at most 100 rounds of 50 ms, about five seconds, advancing the server one tick
            // each round until the checker records a result.
            for (int i = 0; i < 100 && VersionUpdateChecker.result() == null; i++) {
                Thread.sleep(50);
                Host.type("tick 1");
            }
            String out = Host.type("/vrversion");
            assertTrue(out.contains("Update available: 1.0.0 → 1.2.0"), out);
        } finally {
            http.stop(0);
            // Restores the empty URL so later commands do not point at the stopped server.
            VRConfig.COMMON.UPDATE_CHECK_URL.set("");
        }
    }
}
