// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (SRG names kept): a superflat server level with its server, saved data, chunk tickets, POIs and block entity ticking.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;

/** A level on the server. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();
    // Where players appear: above the superflat ground at the origin.
    private final BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    /** The level of the dimension on the server; its saved data lives in {@code dataFolder}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getPoiManager */
    public PoiManager m_8904_() {
        return poiManager;
    }

    // The HOME point of interest a bed's head half is, as the game's PoiTypes register it (one villager per bed).
    private static final Holder<PoiType> HOME = new Holder.Reference<>(PoiTypes.f_218060_, new PoiType(1, 1), Set.of());

    /** setBlock, keeping the points of interest in step as the game's level does: a bed's head half is a home. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.m_7731_(pos, state, flags);
        if (changed) {
            poiManager.m_27079_(pos.m_7949_());
            if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
                poiManager.m_217919_(pos, HOME);
            }
        }
        return changed;
    }

    /** getStructureManager: the server's templates. */
    public StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_129896_();
    }

    /** players: the server's players in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_() == this) out.add(p);
        }
        return out;
    }

    /** getEntity by UUID. */
    public Entity m_8791_(UUID id) {
        return m_142646_().m_142694_(id);
    }

    /** Readable getEntity by UUID. */
    public Entity getEntity(UUID id) {
        return m_8791_(id);
    }

    /** addNewPlayer: a player joining this level. */
    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    /** removePlayerImmediately: the player leaves this level (for another, when changing dimension). */
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) {
        forget(player);
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    /** getCurrentDifficultyAt: normal difficulty at the level's time. */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, m_46468_(), 0L, 0.0F);
    }

    /** sendParticles to every player here (nothing is shown): the number of players it went to. */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    /** Readable sendParticles, as some callers name it. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return m_8767_(options, x, y, z, count, dx, dy, dz, speed);
    }

    /** sendParticles to one player (nothing is shown): whether the player is here. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T options, boolean force, double x, double y, double z,
                                                       int count, double dx, double dy, double dz, double speed) {
        return player.m_9236_() == this;
    }

    /**
     * One game tick of this level (the host calls it): game and day time advance by one, and each block
     * entity whose block is an EntityBlock with a ticker is ticked, as the game's level ticks them; every
     * entity's tickCount (its age) advances by one, as the game's level counts it before the entity's own
     * tick, each living one gets Forge's LivingTickEvent, and then each mob's goals and target goals
     * run, as the game's mob runs them (there is still no movement or physics).
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : liveEntities()) {
            e.f_19797_++;
            e.tickCount++; // the same age under its Mojang name, which climb/RecruitClimbManager reads
            // Forge's hook at the start of a living entity's tick, then the mob's AI step.
            if (e instanceof LivingEntity living && !e.m_213877_()) {
                MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(living));
            }
            if (e instanceof Mob mob && !mob.m_213877_()) {
                mob.f_21345_.m_25373_();
                mob.f_21346_.m_25373_();
            }
        }
        for (BlockEntity be : blockEntities()) {
            if (be.m_58901_()) continue;
            BlockPos pos = be.m_58899_();
            BlockState state = m_8055_(pos);
            if (!(state.m_60734_() instanceof EntityBlock eb)) continue;
            tickOne(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock eb, BlockState state, T be) {
        BlockEntityTicker<T> ticker = eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
    }

    /** Writes this level's saved data (the host calls it on save). */
    public void save() {
        dataStorage.m_78151_();
    }
}
