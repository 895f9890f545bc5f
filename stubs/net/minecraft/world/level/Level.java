// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (SRG names kept): keeps block states (superflat ground where unset), block entities, entities, time, dimension and border.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/** A level. */
public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    // The superflat biome every position has: plains, in no biome tag here.
    private static final Biome PLAINS = new Biome();
    private static final Holder<Biome> PLAINS_HOLDER = new Holder.Reference<>(
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("plains")), PLAINS, Set.of());

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    // Heights set in each column (packed x/z), so heightmaps need not scan the whole column.
    private final Map<Long, TreeSet<Integer>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final RegistryAccess registryAccess = new RegistryAccess();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        registryAccess.register(Registries.f_256952_, new ResourceLocation("plains"), PLAINS);
    }

    // ---- identity and time ----

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** Readable getGameTime, as some callers name it. */
    public long getGameTime() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** isNight: from dusk (13000) to dawn (23000) of the day's cycle. */
    public boolean m_46462_() {
        long t = dayTime % 24000L;
        return t >= 13000L && t < 23000L;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** getScoreboard */
    public abstract Scoreboard m_6188_();

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getRecipeManager: the server's. */
    public RecipeManager m_7465_() {
        return m_7654_().m_129894_();
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return border;
    }

    /** getBiome: plains everywhere. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return PLAINS_HOLDER;
    }

    /** getSeaLevel */
    public int m_5736_() {
        return ChunkGenerator.GROUND_TOP;
    }

    // ---- blocks ----

    @Override
    public int m_141937_() {
        return -64;
    }

    @Override
    public int m_151558_() {
        return 320;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    // The superflat ground where no block was set: bedrock at the bottom, dirt, grass at y 63, air above.
    private BlockState ground(int y) {
        if (y > ChunkGenerator.GROUND_TOP || y < m_141937_()) return Blocks.f_50016_.m_49966_();
        if (y == ChunkGenerator.GROUND_TOP) return Blocks.f_50440_.m_49966_();
        if (y == m_141937_()) return Blocks.f_50752_.m_49966_();
        return Blocks.f_50493_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : ground(pos.m_123342_());
    }

    /** Readable getBlockState, as some callers name it. */
    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities in a chunk (LevelChunk reads them). */
    public List<BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == chunk.f_45578_ && p.m_123343_() >> 4 == chunk.f_45579_) out.add(be);
        }
        return out;
    }

    /** Every block entity, in the order they were placed (the level's tick walks them). */
    protected List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /**
     * setBlock: stores the state; a block entity goes with its block (made by an EntityBlock's
     * newBlockEntity, dropped when the block changes). Returns false when nothing changed.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        blocks.put(at, state);
        columns.computeIfAbsent(BlockPos.m_121882_(at.m_123341_(), 0, at.m_123343_()), k -> new TreeSet<>()).add(at.m_123342_());
        BlockEntity be = blockEntities.get(at);
        if (be != null && old.m_60734_() != state.m_60734_()) {
            be.m_7651_();
            blockEntities.remove(at);
            be = null;
        }
        if (state.m_60734_() instanceof EntityBlock eb) {
            if (be == null) {
                BlockEntity fresh = eb.m_142194_(at, state);
                if (fresh != null) {
                    fresh.m_142339_(this);
                    blockEntities.put(at, fresh);
                }
            } else {
                be.m_155250_(state);
            }
        }
        return true;
    }

    /** Readable setBlock. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean movedByPiston) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (movedByPiston ? 64 : 0));
    }

    /** destroyBlock by an entity. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof net.minecraft.server.level.ServerLevel sl) {
            for (ItemStack stack : Block.m_49874_(state, sl, pos, m_7702_(pos), breaker, ItemStack.f_41583_)) {
                Block.m_49840_(this, pos, stack);
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** sendBlockUpdated: tells clients (none here). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** destroyBlockProgress: shows cracks to clients (none here). */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    // ---- chunks and heights ----

    /** hasChunk: every chunk inside the world border is loaded. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return border.m_61927_(new ChunkPos(chunkX, chunkZ));
    }

    /** isLoaded: inside the build height and in a loaded chunk. */
    public boolean m_143340_(BlockPos pos) {
        return !m_151570_(pos) && m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeSet<Integer> set = columns.get(BlockPos.m_121882_(x, 0, z));
        int top = Math.max(ChunkGenerator.GROUND_TOP, set == null || set.isEmpty() ? m_141937_() : set.last());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= m_141937_(); y--) {
            BlockState s = m_8055_(p.m_142448_(y));
            if (counts(type, s, p)) return y + 1;
        }
        return m_141937_();
    }

    // Which blocks a heightmap counts, as the game defines them.
    private boolean counts(Heightmap.Types type, BlockState s, BlockPos p) {
        return switch (type) {
            case WORLD_SURFACE, WORLD_SURFACE_WG -> !s.m_60795_();
            case OCEAN_FLOOR, OCEAN_FLOOR_WG -> !s.m_60812_(this, p).m_83281_();
            case MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES -> !s.m_60812_(this, p).m_83281_() || !s.m_60819_().m_76178_();
        };
    }

    /** canSeeSky: nothing that blocks motion above. */
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent; a cancelled entity is not added. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Lets an entity go without removing it (it moves to another level). */
    protected void forget(Entity entity) {
        entities.remove(entity.m_20148_());
    }

    /** The entities still in this level (removed ones are let go). */
    protected List<Entity> liveEntities() {
        entities.values().removeIf(Entity::m_213877_);
        return new ArrayList<>(entities.values());
    }

    /** getEntity by network id. */
    public Entity m_6815_(int id) {
        for (Entity e : liveEntities()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    /** getEntities: the level's entity lookup. */
    public LevelEntityGetter<Entity> m_142646_() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity m_6597_(int id) {
                return m_6815_(id);
            }

            @Override
            public Entity m_142694_(UUID id) {
                Entity e = entities.get(id);
                return e == null || e.m_213877_() ? null : e;
            }

            @Override
            public Iterable<Entity> m_142273_() {
                return liveEntities();
            }
        };
    }

    /** getEntities: those (other than {@code except}) whose box meets the area and that pass the test. */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.m_20191_().m_82381_(area) && test.test(e)) out.add(e);
        }
        return out;
    }

    /** getEntitiesOfClass in the area passing the test. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(area)) {
                T t = type.cast(e);
                if (test.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** getEntitiesOfClass in the area. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, e -> true);
    }

    // ---- effects (nothing is played or shown here) ----

    /** playSound at a block. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound at a point. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** gameEvent */
    public void m_142346_(Entity source, GameEvent event, BlockPos pos) {
    }
}
