// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (SRG names kept): a block kind with its states, collision, sound and drops; the id comes from ForgeRegistries.BLOCKS.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** A block kind. */
public class Block extends BlockBehaviour {
    // Every state of this block, by its property values, so equal states are the same object.
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    /** A block of the settings. */
    public Block(Properties properties) {
        super(properties);
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        defineState(defaults);
        this.defaultState = stateOf(defaults);
    }

    /** The block's properties with their default values (the stand-in's state definition). */
    protected void defineState(Map<Property<?>, Comparable<?>> defaults) {
    }

    /** The canonical state of the property values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** Readable defaultBlockState, as some callers name it. */
    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Whether this is air (AirBlock overrides). */
    public boolean isAirBlock() {
        return false;
    }

    /** Whether placing overwrites it. */
    public boolean isReplaceable() {
        return replaceable;
    }

    /** The time it takes to break. */
    public float destroyTime() {
        return destroyTime;
    }

    /** getFluidState: none, unless a liquid. */
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    /** getSoundType */
    public SoundType m_49962_(BlockState state) {
        return soundType;
    }

    /** getCollisionShape: the full block, or nothing for blocks without collision. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** canSurvive: blocks stand anywhere unless they say otherwise. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** getDrops: the block's own item (no loot tables here); nothing for air and blocks without an item. */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (state.m_60795_()) return out;
        Item item = ForgeRegistries.ITEMS.getValue(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
        if (item != null && item != Items.f_41852_) out.add(new ItemStack(item));
        return out;
    }

    /** popResource: drops the stack as an item entity at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) return;
        ItemEntity e = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(e);
    }

    @Override
    public String toString() {
        return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}";
    }
}
