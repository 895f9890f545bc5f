// Stand-in for the dedicated server's launcher together with Forge's mod loading: the console host.
// It loads the mod found through META-INF/mods.toml, starts a server with a superflat overworld,
// logs one operator in and then reads standard input: "/..." runs a command as that player,
// "tick N" advances the world, "stop" shuts down, anything else is said in chat.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.VanillaCommands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Main {

    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** The running server and its one player, for whoever drives the host from code. */
    public final MinecraftServer server;
    public final ServerPlayer player;

    private Main(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** {@code [gameDir]}: the game directory (default {@code run}); then reads commands from standard input. */
    public static void main(String[] args) throws Exception {
        Main host = start(Paths.get(args.length > 0 ? args[0] : "run"), "Player");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.handle(line.trim())) break;
        }
        host.stop();
    }

    /**
     * Does Forge's part (loads the mod, registers its subscribers) and the dedicated server's
     * (levels, commands, datapacks, start events), then logs one operator in.
     */
    public static Main start(Path gameDir, String playerName) throws Exception {
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir.toAbsolutePath());

        List<Class<?>> subscribers = new ArrayList<>();
        List<Class<?>> mods = new ArrayList<>();
        scanMods(mods, subscribers);
        for (Class<?> mod : mods) mod.getConstructor().newInstance();
        // The Recruits and Workers stand-ins have no mod class: their entity types are registered
        // here, as constructing those mods would.
        Class.forName("com.talhanation.recruits.init.ModEntityTypes");
        Class.forName("com.talhanation.recruits.init.ModBlocks");
        Class.forName("com.talhanation.workers.init.ModEntityTypes");
        for (Class<?> sub : subscribers) {
            Object bus = subscriberBus(sub);
            if (bus == null) continue; // the other side's
            if ("MOD".equals(bus)) FMLJavaModLoadingContext.get().getModEventBus().register(sub);
            else MinecraftForge.EVENT_BUS.register(sub);
        }

        MinecraftServer server = new MinecraftServer(gameDir.toAbsolutePath());
        VanillaCommands.register(server.m_129892_().m_82094_());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        server.reloadResources(reload.getListeners());
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerLevel overworld = server.m_129783_();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, playerName));
        player.m_6034_(0.5, 64, 0.5);
        server.m_6846_().placeNewPlayer(player, true);
        SimpleChannel.setLocalPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        server.runQueuedTasks();
        return new Main(server, player);
    }

    /** One line of input; returns false on {@code stop}. */
    public boolean handle(String line) {
        server.runQueuedTasks();
        if (line.isEmpty()) return true;
        try {
            if (line.equals("stop")) return false;
            if (line.startsWith("/")) {
                command(line.substring(1));
            } else if (line.startsWith("tick")) {
                String[] parts = line.split("\\s+");
                tick(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
            } else {
                chat(line);
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
            e.printStackTrace(System.out);
        }
        return true;
    }

    /** Runs a typed command as the player; a syntax error is told to the player as the game does. */
    public int command(String command) {
        try {
            return server.m_129892_().m_82094_().execute(command, player.m_20203_());
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** The player says {@code text}: the chat event may cancel it, else everyone sees it. */
    public void chat(String text) {
        // As in the game, the event carries the message's content; the chat type adds "<name> " when shown.
        ServerChatEvent event = new ServerChatEvent(player, text, Component.m_237113_(text));
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            server.m_6846_().m_240416_(Component.m_237113_("<" + player.m_7755_().getString() + "> ")
                    .m_7220_(event.getMessage()), false);
        }
    }

    /** Advances the world {@code n} ticks, firing the server and level tick events around each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickCount++;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            for (ServerLevel level : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true));
                level.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            server.runQueuedTasks();
        }
    }

    /** Fires the stopping event, saves the levels' data, then fires the stopped event. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    // -- Forge's mod discovery: the classes beside each META-INF/mods.toml on the class path --

    private static void scanMods(List<Class<?>> mods, List<Class<?>> subscribers) throws IOException {
        ClassLoader cl = Main.class.getClassLoader();
        Enumeration<URL> tomls = cl.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            for (String name : classNames(url)) {
                Found f = annotations(cl, name);
                if (f == null) continue;
                try {
                    Class<?> c = Class.forName(name, false, cl);
                    if (f.mod) mods.add(c);
                    if (f.subscriber) subscribers.add(c);
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private static List<String> classNames(URL modsToml) throws IOException {
        List<String> out = new ArrayList<>();
        if ("jar".equals(modsToml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String n = e.nextElement().getName();
                    if (n.endsWith(".class")) out.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
            return out;
        }
        Path root;
        try {
            root = Paths.get(modsToml.toURI()).getParent().getParent();
        } catch (Exception e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String rel = root.relativize(p).toString().replace('\\', '/');
                out.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
            });
        }
        return out;
    }

    private record Found(boolean mod, boolean subscriber) {}

    private static Found annotations(ClassLoader cl, String name) throws IOException {
        try (InputStream in = cl.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            boolean[] seen = new boolean[2];
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (MOD.equals(desc)) seen[0] = true;
                    if (SUBSCRIBER.equals(desc)) seen[1] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return seen[0] || seen[1] ? new Found(seen[0], seen[1]) : null;
        }
    }

    /** "FORGE" or "MOD" for a subscriber of the side this process runs as (a dedicated server
     *  unless {@code FMLEnvironment.dist} says otherwise); null for one of the other side. */
    private static Object subscriberBus(Class<?> sub) {
        net.minecraftforge.fml.common.Mod.EventBusSubscriber a =
                sub.getAnnotation(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class);
        for (net.minecraftforge.api.distmarker.Dist d : a.value()) {
            if (d == net.minecraftforge.fml.loading.FMLEnvironment.dist) return a.bus().name();
        }
        return null;
    }
}
