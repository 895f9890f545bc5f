package com.example.villagerecruits.update;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wires {@link VersionUpdateChecker}: kicks off a check when the server starts, and notifies qualifying players
 * about a newer release both when they log in and — if the fetch is still in flight at that moment — as soon as it
 * lands (live, to everyone who's qualified). The release page is clickable (opens in the browser); no messages for
 * players below the configured permission level.
 *
 * <p>Logic lives on the <em>game</em> bus (server events).</p>
 */
@Mod.EventBusSubscriber(modid = VersionUpdateChecker.MOD_ID)
public final class UpdateNotifier {
    private UpdateNotifier() {}

    /** Ticks to wait after a login before sending the notice. */
    private static final int LOGIN_DELAY_TICKS = 40; // ~2 s

    /** Per world/session so a player only ever hears it once here. */
    private static final Set<UUID> NOTIFIED = new HashSet<>();
    /** Players waiting for the notice: uuid → ticks left until they should be told. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Notices are once per server session, so both sets start empty and the cooldown is
        // ignored with a forced check.
        NOTIFIED.clear();
        PENDING.clear();
        VersionUpdateChecker.reset();
        VersionUpdateChecker.maybeCheck(event.getServer(), true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        NOTIFIED.clear();
        PENDING.clear();
        VersionUpdateChecker.reset();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Make sure a check is running (no-op if disabled / checked recently / one in flight).
        VersionUpdateChecker.maybeCheck(server, false);
        VersionUpdateChecker.Result r = VersionUpdateChecker.result();
        // If the fetch is still running, nobody is queued here; onResultArrived reaches online
        // players once it lands.
        if (r == null || !r.outdated()) return; // no known update: nothing to tell
        if (!VersionUpdateChecker.mayNotify(player)) return;
        if (NOTIFIED.contains(player.m_20148_())) return;
        // Logging in again before the delay ends restarts the 40-tick countdown.
        PENDING.put(player.m_20148_(), LOGIN_DELAY_TICKS); // tell them after a short delay
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (PENDING.isEmpty()) return;
        VersionUpdateChecker.Result r = VersionUpdateChecker.result();
        // Also covers a result cleared by reset while players were still waiting.
        if (r == null || !r.outdated()) { PENDING.clear(); return; } // no update to report — drop everyone
        // Pick up everyone whose delay is up.
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // The countdown starts at 40, so the notice goes out at the end of the 40th server
            // tick after login.
            int left = e.getValue() - 1;
            if (left > 0) {
                e.setValue(left);
                continue;
            }
            // Removed before lookup, so a player who left in the meantime is dropped, not retried.
            it.remove();
            ServerPlayer p = server == null ? null : server.m_6846_().m_11259_(e.getKey());
            if (p != null) tell(p, r);
        }
    }

    /** Called (on the server thread) the moment a check completes: if an update is available, tell every qualifying
     *  player who is online and hasn't been notified yet. */
    static void onResultArrived(MinecraftServer server, VersionUpdateChecker.Result r) {
        if (server == null || r == null || !r.outdated()) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Players already told are skipped inside tell, not here.
            if (!VersionUpdateChecker.mayNotify(p)) continue;
            tell(p, r);
        }
    }

    private static void tell(ServerPlayer player, VersionUpdateChecker.Result r) {
        // Both the login path and the live path end here, so this set alone keeps it to one notice
        // per player per session.
        if (!NOTIFIED.add(player.m_20148_())) return; // already told this session
        // When called from onServerTick the entry was already removed by the iterator, so this
        // leaves PENDING unchanged.
        PENDING.remove(player.m_20148_());
        player.m_213846_(VersionUpdateChecker.message(r));
    }
}
