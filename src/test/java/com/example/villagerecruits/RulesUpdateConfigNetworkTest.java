/*
 * Exercises four areas of the mod, mostly through reflection on private static members. It checks
 * how the update checker compares versions, how it picks a promotion from a local HTTP server's
 * JSON, and when it sends its login notice. It checks that the one-time config fixes in
 * VRConfigMigration rewrite only untouched old defaults, and only once, on TOML files written to
 * temporary folders. It checks that every network message decodes to the fields it was encoded
 * from. Tests that change the shared VRConfig values or the checker's stored result put them back
 * in finally blocks.
 */
package com.example.villagerecruits;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.config.VRConfigMigration;
import com.example.villagerecruits.network.*;
import com.example.villagerecruits.update.VersionUpdateChecker;
import com.example.villagerecruits.update.VersionUpdateChecker.Result;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the update check and notice, the one-time config fixes, and the network codecs' round trips. */
class RulesUpdateConfigNetworkTest {

    @Test
    void versionsCompareNumericallyAndAPreReleaseIsOlder() throws Exception {
        // isNewer is private and static, so it is made accessible and invoked with a null target;
        // it returns a boxed Boolean.
        Method newer = VersionUpdateChecker.class.getDeclaredMethod("isNewer", String.class, String.class);
        newer.setAccessible(true);
        // "1.10.0" beating "1.9.0" means the parts compare as numbers, not as text; "1.0" against
        // "1.0.0" treats the missing part as equal; "beta10" beating "beta2" compares the
        // pre-release suffix numerically; an unparsable current version such as "unknown" never
        // reports an update.
        String[][] cases = { // candidate, current, newer?
            {"1.10.0", "1.9.0", "true"}, {"1.9.0", "1.10.0", "false"}, {"1.0.0", "1.0.0", "false"},
            {"1.0.1", "1.0", "true"}, {"1.0", "1.0.0", "false"}, {"1.0.0", "1.0.0-beta", "true"},
            {"1.0.0-beta", "1.0.0", "false"}, {"1.0.0-beta10", "1.0.0-beta2", "true"}, {"1.0.0", "1.0.0-0", "true"},
            {"1.0.0-0", "1.0.0", "false"}, {"2.0.0", "unknown", "false"}};
        for (String[] c : cases) {
            assertEquals(Boolean.parseBoolean(c[2]), newer.invoke(null, c[0], c[1]), c[0] + " vs " + c[1]);
        }
    }

    @Test
    void promotionsTakeThisMinecraftVersionsLatestOverRecommendedAndFailQuietly() throws Exception {
        Host.get(); // the loaded version, 1.0.0, comes from the mod list
        // Bodies use single quotes for readability; the handler turns them into double quotes
        // before sending. "/both" should yield the 1.20.1 latest (1.3.0) over its recommended
        // (1.1.0), ignore the 1.19.2 entry, and take the changelog text from the "1.20.1" map.
        Map<String, String> bodies = Map.of("/both", "{'homepage':'h','promos':{'1.20.1-recommended':'1.1.0',"
                + "'1.20.1-latest':'1.3.0','1.19.2-latest':'9.0'},'1.20.1':{'1.1.0':'old','1.3.0':'Tanks climb'}}",
                "/rec", "{'promos':{'1.20.1-recommended':'1.0.0'}}", "/other", "{'promos':{'1.19.2-latest':'9.0'}}",
                "/array", "['1.3.0']");
        // Port 0 lets the OS choose a free loopback port, which is read back when building the
        // URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String body = bodies.get(ex.getRequestURI().getPath());
            // An unknown path such as "/missing" gets an empty body, a 404 status and length -1,
            // which means no body at all.
            byte[] out = body == null ? new byte[0] : body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : out.length);
            ex.getResponseBody().write(out);
            // Closing the exchange completes the response, so fetch's read returns.
            ex.close();
        });
        http.start();
        try {
            Method fetch = VersionUpdateChecker.class.getDeclaredMethod("fetch", String.class);
            fetch.setAccessible(true);
            String at = "http://127.0.0.1:" + http.getAddress().getPort();
            // The result holds the newer flag, current and latest versions, homepage and
            // changelog, and is compared with record equality.
            assertEquals(new Result(true, "1.0.0", "1.3.0", "h", "Tanks climb"), fetch.invoke(null, at + "/both"));
            // Only a recommended promo equal to the loaded 1.0.0 gives a non-newer result with no
            // homepage or changelog.
            assertEquals(new Result(false, "1.0.0", "1.0.0", null, null), fetch.invoke(null, at + "/rec"));
            // A promo for another Minecraft version only, a top-level JSON array and a 404 all
            // make fetch return null instead of throwing.
            for (String p : new String[] {"/other", "/array", "/missing"}) assertNull(fetch.invoke(null, at + p), p);
        } finally {
            // Stopping with delay 0 in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    void theNoticeGoesToPlayersWithThePermissionLevelFortyTicksAfterLogin() throws Exception {
        ServerPlayer op = Host.get().player;
        // A new profile with a random UUID gives a player that fails the level 2 check, while the
        // host's own player passes it.
        ServerPlayer stranger = new ServerPlayer(Host.get().server, op.m_284548_(), new GameProfile(UUID.randomUUID(), "Stranger"));
        // VRConfig.COMMON is shared by every test, so the original level is saved and restored in
        // finally.
        int level = VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.get();
        try {
            VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.set(2);
            assertTrue(VersionUpdateChecker.mayNotify(op));
            assertFalse(VersionUpdateChecker.mayNotify(stranger));
            VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.set(0); // 0 tells everybody
            assertTrue(VersionUpdateChecker.mayNotify(stranger));

            // The host's player still gets the notice at level 4, so the delay check below is not
            // masked by the permission check.
            VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.set(4);
            VRConfig.COMMON.UPDATE_CHECK_URL.set("");
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(Host.get().server)); // a fresh session: nobody told
            Field result = VersionUpdateChecker.class.getDeclaredField("result");
            result.setAccessible(true);
            // The private static result is planted after the started event, so the login handler
            // sees a known update without any fetch result.
            result.set(null, new Result(true, "1.0.0", "2.0.0", null, null)); // an update is known at login
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(op));
            // 39 ticks pass with no notice, and the single next tick, the 40th after login, brings
            // it.
            assertFalse(Host.type("tick 39").contains("Update available"));
            assertTrue(Host.type("tick 1").contains("Update available: 1.0.0 → 2.0.0"));
        } finally {
            VRConfig.COMMON.UPDATE_NOTIFY_PERMISSION_LEVEL.set(level);
            VersionUpdateChecker.reset();
        }
    }

    /**
     * The old default holds eleven patterns; the fix keeps the first in denyPatterns, moves the
     * other ten to tier2Patterns and returns true, while a two-item list returns false and is left
     * alone.
     */
    @Test
    void theOldFirearmDenyDefaultIsSplitButAHandEditedListIsLeft(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("old"), hand = dir.resolve("hand");
        write(old, "economy.toml", "[firearms]\ndenyPatterns = [\"minigun\", \"gatling\", \"m134\", \"m249\", \"rpk\", "
                + "\"evolys\", \"m107\", \"m95\", \"machine_gun\", \"lmg\", \"hmg\"]");
        write(hand, "economy.toml", "[firearms]\ndenyPatterns = [\"minigun\", \"gatling\"]");
        assertEquals(true, call("splitFirearmDenyList", old));
        assertEquals("[minigun]", read(old, "economy.toml", "firearms.denyPatterns"));
        assertEquals("[gatling, m134, m249, rpk, evolys, m107, m95, machine_gun, lmg, hmg]",
                read(old, "economy.toml", "firearms.tier2Patterns"));
        assertEquals(false, call("splitFirearmDenyList", old)); // no longer the old default
        assertEquals(false, call("splitFirearmDenyList", hand)); // a list touched by hand stays as it is
    }

    @Test
    void eachMarkedFixChangesOnlyTheUntouchedOldDefaultAndOnlyOnce(@TempDir Path dir) throws Exception {
        // The two seniority rows each have their own fix: 72000 becomes 24000, then 24000 becomes
        // 60000, which is 2.5 days of 24000 ticks.
        String[][] fixes = { // method, file, section, key, old default, new value, a hand-set value
            {"retireUncoverDefault", "building", "repair", "structureUncoverEnabled", "true", "false", "false"},
            {"enableCommanderRangedDefault", "military", "squads", "commanderRanged", "false", "true", "true"},
            {"widenMerchantSlots", "economy", "merchant", "merchantTradeSlots", "14", "16", "20"},
            {"ammoCapToCrates", "military", "tanks", "ammoCap", "128", "0", "256"},
            {"shortenMachinistSeniority", "military", "tanks", "factorySeniorServiceTicks", "72000", "24000", "48000"},
            {"raiseMasteryDurabilityBonus", "economy", "firearms", "masteryDurabilityBonus", "0.25", "2.0", "0.5"},
            {"raiseTankStepHeight", "military", "tanks", "stepHeight", "1.0", "2.0", "1.5"},
            {"disableFishery", "economy", "materials", "fisheryPerVillage", "1", "0", "3"},
            {"disableRepairman", "building", "repair", "repairBuilderEnabled", "true", "false", "false"},
            {"seniorityTwoAndAHalfDays", "military", "tanks", "factorySeniorServiceTicks", "24000", "60000", "48000"}};
        for (String[] f : fixes) {
            // For widenMerchantSlots this builds "[merchant]\nmerchantTradeSlots = ", and a value
            // is appended per folder.
            String file = f[1] + ".toml", line = "[" + f[2] + "]\n" + f[3] + " = ";
            // Each fix gets three folders: one with the old default, one hand-edited, and one with
            // no file at first.
            Path old = dir.resolve(f[0] + "-old"), hand = dir.resolve(f[0] + "-hand"), none = dir.resolve(f[0] + "-none");
            write(old, file, line + f[4]);
            assertEquals(true, call(f[0], old), f[0]);
            assertEquals(f[5], read(old, file, f[2] + "." + f[3]), f[0]);
            // Writing the old default back after the fix and getting false later shows the fix is
            // marked done, not recognised by value alone; for widenMerchantSlots the value stays
            // 14.
            write(old, file, line + f[4]); // put back by hand: not redone
            write(hand, file, line + f[6]);
            // A run with no file returns false, and a later old-default file in that folder is
            // still not changed.
            assertEquals(false, call(f[0], none), f[0]); // no file yet: the new default comes, nothing to fix later
            write(none, file, line + f[4]);
            for (Path d : List.of(old, hand, none)) assertEquals(false, call(f[0], d), f[0] + " " + d);
            assertEquals(f[4], read(old, file, f[2] + "." + f[3]), f[0]);
        }
    }

    @Test
    void optionsStrayedIntoContractsMoveToTheirOwnSectionOnce(@TempDir Path dir) throws Exception {
        write(dir, "politics.toml", "[contracts]\ncontractMaxActive = 4\nautoSellWorldPriceScale = 0.75\n"
                + "cookFoodPerCycle = 9\nvillageBiomeBlacklist = [\"ocean\", \"swamp\"]");
        write(dir, "economy.toml", "[merchant]\nmerchantTradeSlots = 16");
        // Three options move and the count is returned: autoSellWorldPriceScale to economy's
        // merchant section, cookFoodPerCycle to economy's economy section, and
        // villageBiomeBlacklist to politics' expansion section; contractMaxActive belongs to
        // contracts and stays.
        assertEquals(3, call("relocateDrifted", dir));
        assertEquals("0.75", read(dir, "economy.toml", "merchant.autoSellWorldPriceScale"));
        assertEquals("9", read(dir, "economy.toml", "economy.cookFoodPerCycle"));
        // A key already in the target section survives the move.
        assertEquals("16", read(dir, "economy.toml", "merchant.merchantTradeSlots"));
        assertEquals("[ocean, swamp]", read(dir, "politics.toml", "expansion.villageBiomeBlacklist"));
        assertEquals("null", read(dir, "politics.toml", "contracts.cookFoodPerCycle"));
        assertEquals("4", read(dir, "politics.toml", "contracts.contractMaxActive"));
        // A second run finds nothing left to move and returns 0.
        assertEquals(0, call("relocateDrifted", dir));
    }

    /**
     * Each migration method is private, static and takes the config folder; the boxed Boolean or
     * Integer it returns is passed back.
     */
    private static Object call(String method, Path dir) throws Exception {
        Method m = VRConfigMigration.class.getDeclaredMethod(method, Path.class);
        m.setAccessible(true);
        return m.invoke(null, dir);
    }

    private static void write(Path dir, String file, String toml) throws Exception {
        // Creating the folder first lets a test write into a folder that had no file before.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(file), toml + "\n");
    }

    private static String read(Path dir, String file, String path) {
        // The sync config reads the file straight away on load, and try-with-resources closes it
        // after the single read.
        try (CommentedFileConfig c = CommentedFileConfig.builder(dir.resolve(file)).sync().build()) {
            c.load();
            // The Object cast makes String.valueOf(Object) apply to the generic get; a missing key
            // reads as "null", and lists print as "[a, b]".
            return String.valueOf((Object) c.get(path));
        }
    }

    @Test
    void everyMessageDecodesToWhatWasSentAndACutPageDecodesInvalid() throws Exception {
        // Negative and large coordinates, and numbers above 127 and below zero further down, check
        // each field's sign and full width.
        BlockPos a = new BlockPos(5000, 64, 5100), b = new BlockPos(-5200, 70, 5300);
        List<Object> messages = List.of(
            new C2SArmoryAction(C2SArmoryAction.Field.ARMOR_SET, "archer", "chest", 3, "iron"),
            new C2SCommandAttack(a, b, 150), new C2SCommandBuild(a, 200), new C2SCommandMoveTroops(b, a, 300),
            new C2SCommandTeleport(b), new C2SContractAction(4242, C2SContractAction.ACTION_BUY_GEAR, "c-7f"),
            new C2SMerchantAutoSell(101, C2SMerchantAutoSell.FIELD_SELL_THRESHOLD, "iron", 640),
            new C2SMerchantDeposit(102, -330), new C2SMerchantSetEmeraldFloor(103, 250),
            new C2SMerchantSetPrice(104, "wood", 170), new C2SMerchantSetRecruitTax(105, "bowman", 180),
            new C2SMerchantSetReserve(106, "stone", 190), new C2SMerchantTrade(107, "wool", 210),
            new C2SMerchantWithdraw(108, "sand", 220),
            new C2SRallyRecruits(new LinkedHashSet<>(List.of(new UUID(1, 2), new UUID(3, 4)))),
            new C2SRequestArmory(), new C2SRequestOverview(), new C2SRequestTech(),
            new C2STechAction(C2STechAction.Action.TOGGLE, "forge_2"),
            new S2CTechData(true, List.of(new S2CTechData.Row("forge_2", 2, false, true, true, false, 130, 140, 150, 160, 170, 180, true)),
                    List.of(new S2CTechData.Job(1, "forge_2", 190, 200, -1)), 3, "+5", Map.of("wood", 300), true),
            new S2CMarkerData(List.of(new Marker(a, "f", 300, Marker.REL_ALLY, true, true, 400)),
                    List.of(new Marker.BattleMarker(b, "att", "def", true, 130, 140, 150, 160, true, false, true)),
                    List.of(new Marker.ConvoyMarker(a, "own", "dst", b, "iron", 170, 55, Marker.REL_NEUTRAL, false, true))),
            new S2CLeaderBanner(4444, true),
            new S2CArmoryData(List.of(new S2CArmoryData.Row("archer", "bow", -1, "shield", "power", 130, 3)),
                    List.of(new S2CArmoryData.Gear("g1", List.of("m1", "m2"), List.of("s1"), List.of("o1"), List.of(new S2CArmoryData.Kit("h", "c", "l", "f")))),
                    Map.of("archer", Map.of("main", "bow")), Map.of("archer", new S2CArmoryData.Quote(false, "poor")), List.of("ingot"), 5, true),
            new S2COverviewData("v", List.of(new S2COverviewData.Village(a, true, 130, 140, -1)), Map.of("wood", 150),
                    List.of(new S2COverviewData.Relation("x", Marker.REL_ENEMY))),
            new S2CContractData(true, false, 4242, "Northstone", -35, 2, 3, true, 140,
                    List.of(new S2CContractData.Row("id", "deliver", "T", "D", "O", 150, 160, 170, 180, 2, 1, 190, true)),
                    List.of(new S2CContractData.ShopRow("s", "Sword", 200, 3, false, true))),
            new S2CMerchantData(true, false, true, true, false, true, false, true, 30, -5, 250, 4343, "M", 2, true,
                    List.of(new S2CMerchantData.Row("wood", "Wood", 1, 8, -1, 130, 140, 150, 160, new int[] {170, 180}, 190, 200, true)),
                    List.of(new S2CMerchantData.TaxRow("bowman", "Bowman", 12, 130, 140))),
            new S2CFactoryData("F", List.of(new S2CFactoryData.Row("Hulls", "3/8", 2, -1), new S2CFactoryData.Row("Shells", "12", 1, 75)), false));
        for (Object m : messages) {
            String name = m.getClass().getSimpleName();
            // decode must be a public static method on each message class, because it is looked up
            // with getMethod and invoked with a null target.
            Method decode = m.getClass().getMethod("decode", FriendlyByteBuf.class);
            // Encoding first gives a plain byte array, so each decode starts from a fresh buffer.
            byte[] sent = bytes(m);
            assertEquals(fields(m), fields(decode.invoke(null, new FriendlyByteBuf(sent))), name); // every field, in its place
            // Only messages with a public field named valid are checked when truncated; dropping
            // the last byte cuts the final field.
            if (Arrays.stream(m.getClass().getFields()).anyMatch(f -> f.getName().equals("valid"))) {
                // A page cut short decodes invalid (the screen keeps its last page) instead of throwing.
                Object cut = decode.invoke(null, new FriendlyByteBuf(Arrays.copyOf(sent, sent.length - 1)));
                assertFalse(m.getClass().getField("valid").getBoolean(cut), name);
            }
        }
    }

    /** A message's or row's fields, all the way down, as comparable values. */
    private static Object fields(Object o) throws Exception {
        // Arrays have identity equality, so int arrays are compared by their text.
        if (o instanceof int[] a) return Arrays.toString(a);
        // Each map in the messages has a single entry, so comparing entry sets in iteration order
        // cannot fail on order alone.
        if (o instanceof Map<?, ?> map) o = map.entrySet();
        List<Object> out = new ArrayList<>();
        // Collections become lists in iteration order, which is why the rally message is built
        // from a LinkedHashSet.
        if (o instanceof Collection<?> c) {
            for (Object e : c) out.add(fields(e));
            return out;
        }
        // Values outside the mod's package, such as strings, UUIDs and block positions, are
        // returned as they are and compared with their own equals.
        if (o == null || o instanceof Enum || !o.getClass().getName().startsWith("com.example")) return o;
        // Only the class's own declared instance fields are listed, as "name=value" in declaration
        // order, so a field moved to the wrong slot shows up.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            out.add(f.getName() + "=" + fields(f.get(o)));
        }
        return out;
    }

    private static byte[] bytes(Object msg) throws Exception {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // S2CLeaderBanner has a static encoder, while every other message encodes itself through
        // an instance method.
        if (msg instanceof S2CLeaderBanner banner) S2CLeaderBanner.encode(banner, buf); // its encoder is static
        else msg.getClass().getMethod("encode", FriendlyByteBuf.class).invoke(msg, buf);
        byte[] out = new byte[buf.readableBytes()];
        // Reading byte by byte copies exactly the readable bytes written by the encoder.
        for (int i = 0; i < out.length; i++) out[i] = buf.readByte();
        return out;
    }
}
