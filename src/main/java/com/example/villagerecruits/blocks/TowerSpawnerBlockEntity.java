package com.example.villagerecruits.blocks;

import com.example.villagerecruits.ModBlockEntities;
import com.example.villagerecruits.ModBlocks;
import com.example.villagerecruits.api.TowerAPI;
import com.example.villagerecruits.claim.VillageClaimIntegration;
import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.data.TowerFootprintSaveData;
import com.example.villagerecruits.data.VillageFactionSaveData;
import com.example.villagerecruits.economy.materials.PlayerStorageChest;
import com.example.villagerecruits.expansion.VillageSiteSpacing;
import com.example.villagerecruits.faction.VillageBannerPainter;
import com.example.villagerecruits.faction.VillageFactionManager;
import com.example.villagerecruits.structures.RoadSoftTag;
import com.example.villagerecruits.structures.TowerEvacuation;
import com.example.villagerecruits.structures.TowerFootprint;
import com.example.villagerecruits.structures.TowerFoundation;
import com.example.villagerecruits.util.VRWorldBorder;
import com.example.villagerecruits.world.VillageBiomeVeto;
import com.example.villagerecruits.world.VillageFoundingNudge;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Unit;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Block entity of the tower spawner.  On its first successful tick it settles
 * onto the ground below, places a random tower template there, records the
 * tower and replaces the spawner block.
 */
public class TowerSpawnerBlockEntity extends BlockEntity {

    private boolean generated = false;
    /** {@code true} for spawners placed by worldgen / structure generation; {@code false} for manual player placement. */
    private boolean natural = true;

    public TowerSpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOWER_SPAWNER.get(), pos, state);
    }

    // ----------------------------------------------------------------
    // Public API
    // ----------------------------------------------------------------

    /**
     * Marks this spawner as manually placed by a player.
     */
    public static void markManualPlacement(LevelAccessor level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof TowerSpawnerBlockEntity be) {
            be.natural = false;
            be.m_6596_();
        }
    }

    /**
     * Called every server tick from the spawner block's ticker; tries to
     * activate the spawner.
     */
    public static void onTick(Level level, BlockPos pos, BlockState state, TowerSpawnerBlockEntity be) {
        activate(level, pos, be);
    }

    /**
     * Attempts to activate the spawner: finds solid ground, generates the tower,
     * and replaces the spawner block.
     *
     * @return the tower's world position, or {@code null} if activation failed
     */
    public static BlockPos activate(Level level, BlockPos pos, TowerSpawnerBlockEntity be) {
        if (level instanceof ServerLevel server) {
            if (!VillageFactionManager.isVillageDimensionAllowed(server)) {
                return null; // dormant; retried on later ticks
            }
            // The key is the chunk coordinate, so at most one tower per chunk, e.g. x=37, z=-5
            // gives "2,-1" because the arithmetic shift rounds toward negative infinity.
            int saveX = pos.m_123341_() >> 4;
            int saveZ = pos.m_123343_() >> 4;
            String key = saveX + "," + saveZ;

            VillageFactionSaveData data = VillageFactionSaveData.get(server);
            if (data.generatedChunks.contains(key)) {
                // Chunk already has a tower (natural or other spawner).  Self-destruct.
                level.m_7471_(pos, false);
                return null;
            }
            if (be.generated) {
                // Already activated (guard in case tick is called twice)
                level.m_7471_(pos, false);
                return null;
            }
            // Worldgen-placed towers need the global switch; manually placed
            // spawners ignore it.
            if (be.natural && !VRConfig.COMMON.NATURAL_VILLAGES_ENABLED.get()) return null;

            // The world border rules may forbid a village here.
            if (!VRWorldBorder.canFoundVillage(server, pos)) return null;

            // Spacing: veto the tower when another village is close.
            int minDist = VillageSiteSpacing.naturalMinDistance();
            if (minDist > 0) {
                BlockPos tooClose = VillageSiteSpacing
                        .conflictingCenter(server, pos, minDist, true);
                // A spacing conflict marks the chunk as done for good, so any later spawner in it
                // removes itself. Biome and border vetoes instead leave the spawner in place and
                // retry it every tick.
                if (tooClose != null) {
                    data.generatedChunks.add(key);
                    data.m_77762_();
                    level.m_7471_(pos, false);
                    VillageSiteSpacing.notifySpawnerVetoed(server, pos, tooClose);
                    return null;
                }
            }

            // Vetoed biomes keep their spawner dormant.
            if (VillageBiomeVeto.isVetoed(server, pos)) return null;

            // Walk downward from the spawner, stopping as soon as we reach
            // a solid block so towers settle onto the first surface
            // encountered.  Air and soft blocks are passed through.
            //
            // The walk is capped to MAX_GROUND_DESCENT blocks below the
            // local terrain top so it never descends into caves or the void.
            BlockPos towerPos = pos;
            int terrainTop = terrainTopNear(level, pos);
            // No usable terrain around the spawner: give up.
            if (terrainTop <= level.m_141937_()) {
                // terrainTopNear falls back to the minimum build height when it finds no sample,
                // so this also covers a spawner whose samples were all skipped.
                return null;
            }
            // Worked example: a terrain top of 70 gives a floor of 38; near the bottom of the
            // world the floor is held at one above the minimum build height.
            int descentFloor = Math.max(level.m_141937_() + 1, terrainTop - MAX_GROUND_DESCENT);
            while (towerPos.m_123342_() > descentFloor) {
                BlockPos below = towerPos.m_7495_();
                BlockState belowState = level.m_8055_(below);
                if (belowState.m_60734_() == Blocks.f_49990_ ||
                    belowState.m_60734_() == Blocks.f_50628_) {
                    // Water counts as ground only when ALLOW_VILLAGES_OVER_WATER
                    // is on and the biome is not an ocean; otherwise this chunk
                    // is vetoed and the spawner removed.
                    boolean isOcean = level.m_204166_(below).m_203656_(BiomeTags.f_207603_);
                    if (VRConfig.COMMON.ALLOW_VILLAGES_OVER_WATER.get() && !isOcean) {
                        break;
                    }
                    // An ocean or disallowed water surface also closes the chunk permanently and
                    // removes the spawner.
                    data.generatedChunks.add(key);
                    data.m_77762_();
                    level.m_7471_(pos, false);
                    return null;
                }
                if (!belowState.m_60795_() && !RoadSoftTag.isSoft(belowState.m_60734_())) {
                    break; // solid surface reached; generate right here
                }
                towerPos = below;
            }
            // Descent cap reached without finding ground: stay dormant.
            if (towerPos.m_123342_() <= descentFloor) {
                return null; // retry next tick
            }

            // Optionally sink the building one block into the ground, but
            // only while that stays above the descent cap.
            if (VRConfig.COMMON.TOWER_SET_INTO_GROUND.get()
                    && towerPos.m_123342_() - 1 > descentFloor) {
                towerPos = towerPos.m_7495_();
            }

            // Keep the target chunk loaded while the tower is placed.
            ChunkPos chunkPos = new ChunkPos(towerPos);
            server.m_7726_().m_8387_(
                    TicketType.f_9442_,
                    chunkPos, 1, Unit.INSTANCE);

            // Generate the tower template
            ResourceLocation structureId = TowerAPI.getRandomStructure(server.f_46441_, server,
                    server.m_204166_(towerPos).m_203334_());
            StructureTemplate template = server.m_215082_().m_230359_(structureId);

            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .m_74392_(true)
                    .m_74405_(false)
                    .m_163782_(true)
                    .m_74402_(true);

            // Center the template horizontally on the tower position.
            Vec3i size = template.m_163801_();
            // Integer halving centres odd sizes exactly, e.g. size 15 puts origin x at tower x-7;
            // with an even size the tower position sits one block past the middle toward +x and
            // +z.
            BlockPos origin = new BlockPos(
                    towerPos.m_123341_() - size.m_123341_() / 2,
                    towerPos.m_123342_(),
                    towerPos.m_123343_() - size.m_123343_() / 2);

            // If the footprint extends beyond the initial ticket radius,
            // force the additional chunks loaded too.
            int spanChunks = 1 + (Math.max(size.m_123341_(), size.m_123343_()) / 2 >> 4);
            if (spanChunks > 1) {
                server.m_7726_().m_8387_(
                        TicketType.f_9442_,
                        chunkPos, spanChunks, Unit.INSTANCE);
            }

            // Clear entities out of the placement volume.
            TowerEvacuation.clear(server, origin, size);

            template.m_230328_(server, origin, origin, settings,
                    server.f_46441_, 2);

            // Runs after placement so the template's containers exist; they are keyed by the tower
            // position, not the origin.
            registerStartingStorage(server, origin, size, towerPos);

            // Record the tower's footprint after placing.
            TowerFootprintSaveData.get(server).m_77762_();
            TowerFootprint.record(server, towerPos, origin, size);

            // Fill the space beneath the template down to the ground.
            TowerFoundation.fill(server, origin, size);

            // Paint the tower's banners for the faction claiming this spot.
            String owner = VillageClaimIntegration.getFactionIdAt(server, towerPos);
            if (owner != null) {
                VillageBannerPainter.paint(server, towerPos, owner);
            }

            // Placement done: let the tower chunks unload normally again.
            server.m_7726_().m_8438_(
                    TicketType.f_9442_,
                    chunkPos, 1, Unit.INSTANCE);
            if (spanChunks > 1) {
                server.m_7726_().m_8438_(
                        TicketType.f_9442_,
                        chunkPos, spanChunks, Unit.INSTANCE);
            }

            // The chunk is recorded only after a full placement, so every earlier dormant return
            // leaves it free for a retry.
            be.generated = true;
            data.generatedChunks.add(key);
            data.m_77762_();

            // Replace the spawner block with the block beneath it
            if (level.m_8055_(pos).m_60734_() == ModBlocks.TOWER_SPAWNER.get()) {
                BlockState belowSpawner = level.m_8055_(pos.m_7495_());
                level.m_7731_(pos, belowSpawner, 3);
            }

            // Hand the fresh village center to the founding nudge.
            VillageFoundingNudge.register(server, towerPos);

            return towerPos;
        }
        return null;
    }

    /** Registers every container inside the placed template as starting storage of the village. */
    private static void registerStartingStorage(ServerLevel server, BlockPos origin, Vec3i size, BlockPos keyCenter) {
        // max is the inclusive far corner, e.g. origin x 100 with size 15 gives 114.
        BlockPos max = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
        // These loops cover every chunk the footprint touches; chunks returned as null are
        // skipped, and their containers are not registered.
        for (int cx = origin.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = origin.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                LevelChunk chunk = server.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> e : chunk.m_62954_().entrySet()) {
                    if (!(e.getValue() instanceof Container)) continue;
                    BlockPos p = e.getKey();
                    // Only containers inside the template box count; other block entities in the
                    // same chunks are ignored.
                    if (p.m_123341_() >= origin.m_123341_() && p.m_123341_() <= max.m_123341_()
                            && p.m_123342_() >= origin.m_123342_() && p.m_123342_() <= max.m_123342_()
                            && p.m_123343_() >= origin.m_123343_() && p.m_123343_() <= max.m_123343_()) {
                        PlayerStorageChest.add(server, keyCenter, p);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        generated = tag.m_128471_("Generated");
        // Saves without the "Natural" tag count as natural.
        natural   = !tag.m_128441_("Natural") || tag.m_128471_("Natural");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Generated", generated);
        tag.m_128379_("Natural",   natural);
    }

    /** How far below the local terrain top the ground search may descend. */
    private static final int MAX_GROUND_DESCENT = 32;

    /**
     * Surface level to anchor the descent cap to: the lowest surface among
     * the four orthogonal neighbours, plus the centre column when it lies
     * below the spawner.  Samples outside the spawner's chunk are ignored.
     * Falls back to the world's minimum build height.
     */
    private static int terrainTopNear(Level level, BlockPos pos) {
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        int best = Integer.MAX_VALUE;
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}};
        for (int[] d : offsets) {
            int nx = pos.m_123341_() + d[0];
            int nz = pos.m_123343_() + d[1];
            // Neighbours in another chunk are skipped, so at a chunk edge fewer columns are
            // sampled.
            if ((nx >> 4) != cx || (nz >> 4) != cz) continue;
            int top = level.m_6924_(
                    Heightmap.Types.WORLD_SURFACE, nx, nz) - 1;
            // The centre reading only counts when it sits below the spawner.
            if (d[0] == 0 && d[1] == 0 && top >= pos.m_123342_()) continue;
            if (top < best) best = top;
        }
        return best == Integer.MAX_VALUE ? level.m_141937_() : best;
    }
}
