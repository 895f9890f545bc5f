package com.example.villagerecruits.update;

import com.example.villagerecruits.config.VRConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

/**
 * Checks a Forge promotions endpoint (the {@code promotions_slim.json} format: {@code { "homepage": ..., "promos":
 * { "<mcVersion>-latest": "<version>", ... }, "<mcVersion>": { "<version>": "<changelog>" } }}) for a newer build
 * than the loaded one, in the background. If found, {@link UpdateNotifier} tells qualifying players — with a
 * clickable link to the release page.
 *
 * <p>Configured via the {@code UPDATE_CHECK*} common-config options.</p>
 */
public final class VersionUpdateChecker {
    private VersionUpdateChecker() {}

    public static final String MOD_ID = "village_recruits";
    /**
     * Used both as the connect timeout and as the whole-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(8);

    /** {@code latest} is the build to update to (the {@code *-latest} promo if there is one for the active
     *  Minecraft version, otherwise the {@code *-recommended} one); {@code outdated} is whether it beats {@code
     *  current}; {@code url} is the release page (may be {@code null}); {@code changes} is the short
     *  changelog when the promotions file carries one for that build. */
    public record Result(boolean outdated, String current, String latest, String url, String changes) {}

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static volatile Result result;
    private static volatile long lastCheckMillis;

    /** The cached result, or {@code null} if no check has completed with a result. */
    public static Result result() { return result; }

    /** This mod's loaded version, or {@code "unknown"}. */
    public static String currentVersion() {
        try {
            Optional<? extends ModContainer> c = ModList.get().getModContainerById(MOD_ID);
            if (c.isEmpty()) return "unknown";
            // Returns "unknown" when the container is missing or the lookup throws, which isNewer
            // never reports as outdated.
            Object v = c.get().getModInfo().getVersion();
            return v.toString();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Kick off a background check if enabled, a URL is configured and the cooldown has expired; no-op if disabled
     *  or already running. {@code force} ignores the cooldown (re-check right now). Returns whether a check was
     *  started. */
    public static boolean maybeCheck(MinecraftServer server, boolean force) {
        if (server == null) return false;
        if (!VRConfig.COMMON.UPDATE_CHECK_ENABLED.get()) return false;
        String url = VRConfig.COMMON.UPDATE_CHECK_URL.get();
        if (url == null || url.isBlank()) return false;
        if (!force) {
            int hours = VRConfig.COMMON.UPDATE_CHECK_INTERVAL_HOURS.get();
            if (hours <= 0) return false; // never auto-check
            // The multiplication is done in long arithmetic, so large hour values don't overflow;
            // 24 h gives 86,400,000 ms. A zero timestamp means no check has finished since start
            // or reset.
            if (lastCheckMillis != 0L && System.currentTimeMillis() - lastCheckMillis < hours * 3_600_000L) return false; // checked recently
        }
        // At most one fetch runs at a time; the config checks above return before RUNNING is
        // touched.
        if (!RUNNING.compareAndSet(false, true)) return false;
        Thread t = new Thread(() -> {
            Result r = null;
            try {
                r = fetch(url);
            } catch (Throwable ignored) {
            } finally {
                // Set even when the fetch failed, so a failing endpoint is also retried only after
                // the cooldown.
                lastCheckMillis = System.currentTimeMillis();
                RUNNING.set(false);
            }
            Result done = r;
            // A failed or empty fetch keeps whatever result was cached before.
            if (done == null) return;
            // Hand the result (and a live notify, if it's an update) back to the server thread — player-list access
            // and sending messages both want it there.
            try {
                // The result becomes visible only when this task runs, so a login before then
                // finds no result and queues nobody.
                server.execute(() -> {
                    result = done;
                    if (done.outdated()) UpdateNotifier.onResultArrived(server, done);
                });
            } catch (Throwable ignored) {
            }
        }, MOD_ID + "-update-check");
        // A daemon thread does not keep the JVM alive if the server shuts down mid-request.
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** {@code null} on a non-200 response, a non-object body, or if no recommended/latest version is published for
     *  this Minecraft version; other failures throw. */
    private static Result fetch(String url) throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).header("Accept", "application/json")
                .header("User-Agent", MOD_ID + "/" + currentVersion()).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) return null;
        // A body that isn't JSON throws here and ends as no result in the worker thread.
        JsonElement root = JsonParser.parseString(res.body());
        if (root == null || !root.isJsonObject()) return null;
        JsonObject obj = root.getAsJsonObject();

        String mc = SharedConstants.m_183709_().m_132493_();
        String latest = null;
        if (obj.has("promos") && obj.get("promos").isJsonObject()) {
            JsonObject promos = obj.getAsJsonObject("promos");
            // The latest promo wins over the recommended one for the running Minecraft version.
            latest = asString(promos, mc + "-latest");
            if (latest == null) latest = asString(promos, mc + "-recommended");
        }
        if (latest == null || latest.isBlank()) return null;

        String home = asString(obj, "homepage");
        String changes = null;
        // Changelogs are keyed first by Minecraft version, then by the exact version string chosen
        // above.
        if (obj.has(mc) && obj.get(mc).isJsonObject()) changes = asString(obj.getAsJsonObject(mc), latest);

        String current = currentVersion();
        return new Result(isNewer(latest, current), current, latest, home, changes);
    }

    private static String asString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key)) return null;
        JsonElement e = obj.get(key);
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    /**
     * Generic semver-ish compare: is {@code candidate} a strictly newer release than {@code current}? Splits each on
     * {@code . _ + -}, compares segment-by-segment (numeric segments numerically), then treats a pre-release suffix
     * ("1.0.0-alpha") as older than the same base without one. Good enough for {@code MAJOR.MINOR.PATCH[-suffix]}.
     */
    static boolean isNewer(String candidate, String current) {
        if (candidate == null || current == null) return false;
        // A version that can't be read is never reported as outdated.
        if (current.equals("unknown")) return false; // can't compare → don't nag
        String[] a = split(candidate);
        String[] b = split(current);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Missing segments count as "0", so "1.2" and "1.2.0" compare equal here.
            String sa = i < a.length ? a[i] : "0";
            String sb = i < b.length ? b[i] : "0";
            Long na = asLong(sa), nb = asLong(sb);
            int cmp;
            // Numeric segments compare by value: "1.2.10" beats "1.2.9". A numeric segment,
            // including the "0" padding, beats a text one, so "1.0.0-alpha" is already older than
            // "1.0.0" inside this loop.
            if (na != null && nb != null) cmp = Long.compare(na, nb);
            else if (na != null) cmp = 1;
            else if (nb != null) cmp = -1;
            else cmp = sa.compareToIgnoreCase(sb);
            if (cmp != 0) return cmp > 0;
        }
        // Reached only when every segment is equal, for example "1.0.0" against "1.0.0-0".
        boolean aPre = candidate.indexOf('-') >= 0;
        boolean bPre = current.indexOf('-') >= 0;
        return bPre && !aPre; // (near-)identical base: the one without a pre-release suffix is newer
    }

    private static String[] split(String v) {
        List<String> out = new ArrayList<>();
        // Lower-cased with the root locale so the result doesn't depend on the server locale.
        // Empty tokens from "1..2" or a leading separator are skipped.
        for (String tok : v.trim().toLowerCase(Locale.ROOT).split("[._+\\-]")) {
            if (tok.isEmpty()) continue;
            // A token like "1a2b" → numeric and alphabetic runs as their own segments ("1","a","2","b").
            int start = 0;
            boolean digit = Character.isDigit(tok.charAt(0));
            // Runs to i == length so the last run is flushed. Example: "rc10" gives "rc" and "10".
            for (int i = 1; i <= tok.length(); i++) {
                boolean end = i == tok.length();
                boolean d = !end && Character.isDigit(tok.charAt(i));
                if (end || d != digit) {
                    out.add(tok.substring(start, i));
                    start = i;
                    digit = d;
                }
            }
        }
        // A blank or separator-only version counts as "0".
        return out.isEmpty() ? new String[]{"0"} : out.toArray(new String[0]);
    }

    private static Long asLong(String s) {
        if (s == null || s.isEmpty()) return null;
        // Signs are rejected before parsing. A digit run too long for a long fails parsing and is
        // then compared as text.
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return null;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The chat message: version line, a clickable {@code [Download]}, and an optional changelog line. */
    public static Component message(Result r) {
        MutableComponent line = Component.m_237113_("[Village Recruits] ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("Update available: ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(r.current()).m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(" → ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237113_(r.latest()).m_130940_(ChatFormatting.GREEN));
        // [Download] is added only when the promotions file gave a non-blank homepage.
        if (r.url() != null && !r.url().isBlank()) {
            line.m_7220_(Component.m_237113_(" [Download]").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.AQUA).m_131162_(true)
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, r.url()))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(r.url())))));
        }
        if (r.changes() != null && !r.changes().isBlank()) {
            line.m_7220_(Component.m_237113_("\n  " + r.changes()).m_130940_(ChatFormatting.GRAY));
        }
        return line;
    }

    /** Whether this player should hear about the update: has the configured permission level; level 0 or below =
     *  anyone. */
    public static boolean mayNotify(ServerPlayer player) {
        if (player == null) return false;
        int level = VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.get();
        // Level 0 or below lets every player be told.
        return level <= 0 || player.m_20310_(level);
    }

    /** Forget the cached result and the cooldown so the next {@link #maybeCheck} may re-fetch. */
    public static void reset() {
        result = null;
        lastCheckMillis = 0L;
    }
}
