// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (SRG names kept): a block with property values; states are canonical per block.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** One state of a block. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** A state of the block with the values (use the block's states, not this). */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The property values (the block uses them to find its states). */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    /** getBlock */
    public Block m_60734_() {
        return owner;
    }

    /** Readable getBlock, as some callers name it. */
    public Block getBlock() {
        return owner;
    }

    /** is(block) */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** Readable is(block). */
    public boolean is(Block block) {
        return owner == block;
    }

    /** is(tag): the block is in the block tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return ForgeRegistries.BLOCKS.tags().getTag(tag).contains(owner);
    }

    /** getValue; throws when the block has no such property, as the game does. */
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.m_61709_().cast(v);
    }

    /** setValue: the state with the property changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return owner.stateOf(next);
    }

    /** Readable setValue. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        return m_61124_(p, value);
    }

    /** isAir */
    public boolean m_60795_() {
        return owner.isAirBlock();
    }

    /** Readable isAir. */
    public boolean isAir() {
        return m_60795_();
    }

    /** canBeReplaced: placing a block here overwrites this one. */
    public boolean m_247087_() {
        return owner.isReplaceable();
    }

    /** Readable canBeReplaced. */
    public boolean canBeReplaced() {
        return m_247087_();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return owner.m_5888_(this);
    }

    /** getSoundType */
    public SoundType m_60827_() {
        return owner.m_49962_(this);
    }

    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.destroyTime();
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.m_5939_(this, level, pos);
    }

    /** Readable getCollisionShape. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos);
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        return m_60812_(level, pos) == VoxelShape.BLOCK;
    }

    /** isFaceSturdy: a full face on that side (full blocks only here). */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) {
        return m_60838_(level, pos);
    }

    /** Readable isFaceSturdy. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
        return m_60783_(level, pos, side);
    }

    /** canSurvive: whether the block may stand here. */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(owner.toString());
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().m_61708_()).append('=').append(valueName(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
