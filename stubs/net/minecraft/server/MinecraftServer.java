// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (SRG names kept): holds the superflat levels, player list, commands, scoreboard, recipes and templates, and runs queued tasks at the end of each tick.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.registries.ForgeRegistries;

/** The server. */
public class MinecraftServer {
    /** The ticks run so far (the host counts them). */
    public int tickCount;

    private final Path gameDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ResourceManager resourceManager = new MultiPackResourceManager(MinecraftServer.class.getClassLoader());
    private final StructureTemplateManager structureManager = new StructureTemplateManager(resourceManager);
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private boolean stopped;

    /** A server whose world lives in {@code gameDir/world}: a superflat overworld, nether and end. */
    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
        File world = gameDir.resolve("world").toFile();
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, new File(world, "data")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, new File(world, "DIM-1/data")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, new File(world, "DIM1/data")));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel of a dimension, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return new ArrayList<>(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getScoreboard */
    public Scoreboard m_129896_() {
        return scoreboard;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipeManager;
    }

    /** getStructureManager */
    public StructureTemplateManager m_236738_() {
        return structureManager;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getFile: a file in the game directory. */
    public File m_129971_(String name) {
        return gameDir.resolve(name).toFile();
    }

    /** isStopped */
    public boolean m_129918_() {
        return stopped;
    }

    /** execute: runs the task on the server thread, after the current tick. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks, including those they queue (the host calls it at the end of each tick). */
    public void runQueuedTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    /** Reloads the datapacks (the host calls it at start): each resource-manager listener reads the resources. */
    public void reloadResources(List<? extends PreparableReloadListener> listeners) {
        loadBlockTags();
        for (PreparableReloadListener l : listeners) {
            if (l instanceof ResourceManagerReloadListener r) r.m_6213_(resourceManager);
        }
    }

    // The game's tag loader, for block tags: binds the entries of every data/<ns>/tags/blocks/*.json
    // ("id", "#tag" or {"id": ..., "required": false}). Ids of blocks the stand-ins lack are skipped
    // (the game would drop the whole tag); a "#tag" no file defines keeps what the stand-ins bound.
    private void loadBlockTags() {
        Map<ResourceLocation, JsonArray> files = new LinkedHashMap<>();
        resourceManager.m_214159_("tags/blocks", id -> id.m_135815_().endsWith(".json")).forEach((file, res) -> {
            String p = file.m_135815_();
            try (Reader r = new InputStreamReader(res.m_215507_(), StandardCharsets.UTF_8)) {
                files.put(new ResourceLocation(file.m_135827_(), p.substring("tags/blocks/".length(), p.length() - 5)),
                        JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values"));
            } catch (Exception e) {
                System.err.println("Could not load tag " + file + ": " + e);
            }
        });
        for (ResourceLocation tag : files.keySet()) {
            for (Block b : tagMembers(tag, files, new HashSet<>())) {
                ForgeRegistries.BLOCKS.tags().bind(BlockTags.create(tag), b);
            }
        }
    }

    private static Set<Block> tagMembers(ResourceLocation tag, Map<ResourceLocation, JsonArray> files, Set<ResourceLocation> seen) {
        Set<Block> out = new LinkedHashSet<>();
        JsonArray values = files.get(tag);
        if (values == null || !seen.add(tag)) {
            ForgeRegistries.BLOCKS.tags().getTag(BlockTags.create(tag)).forEach(out::add);
            return out;
        }
        for (JsonElement v : values) {
            String id = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
            if (id.startsWith("#")) {
                out.addAll(tagMembers(new ResourceLocation(id.substring(1)), files, seen));
            } else if (ForgeRegistries.BLOCKS.containsKey(new ResourceLocation(id))) {
                out.add(ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id)));
            }
        }
        return out;
    }

    /** Saves every level's data (the host calls it when stopping); the server is stopped afterwards. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
        stopped = true;
    }
}
