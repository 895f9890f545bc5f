// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BannerBlockEntity (SRG names kept): a banner's base colour and patterns, to and from the banner item.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** A banner's contents. */
public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    private ListTag itemPatterns;

    /** A banner at the position, of its block's colour. */
    public BannerBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, state.m_60734_() instanceof AbstractBannerBlock b ? b.m_48674_() : DyeColor.WHITE);
    }

    /** A banner at the position, of the colour. */
    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.f_58935_, pos, state);
        this.baseColor = color;
    }

    /** getItemPatterns: the "Patterns" of a banner item's block entity data, or null. */
    public static ListTag m_58487_(ItemStack stack) {
        CompoundTag data = BlockItem.m_186336_(stack);
        return data != null && data.m_128425_("Patterns", Tag.TAG_LIST) ? data.m_128437_("Patterns", Tag.TAG_COMPOUND) : null;
    }

    /** createPatterns: the base layer, then each pattern with its colour. */
    public static List<Pair<Holder<BannerPattern>, DyeColor>> m_58484_(DyeColor base, ListTag patterns) {
        List<Pair<Holder<BannerPattern>, DyeColor>> out = new ArrayList<>();
        out.add(Pair.of(Holder.m_205709_(new BannerPattern("b")), base));
        if (patterns != null) {
            for (int i = 0; i < patterns.size(); i++) {
                CompoundTag p = patterns.m_128728_(i);
                out.add(Pair.of(Holder.m_205709_(new BannerPattern(p.m_128461_("Pattern"))), DyeColor.m_41053_(p.m_128451_("Color"))));
            }
        }
        return out;
    }

    /** fromItem: takes the item's patterns, with the given base colour. */
    public void m_58489_(ItemStack stack, DyeColor color) {
        this.baseColor = color;
        ListTag patterns = m_58487_(stack);
        this.itemPatterns = patterns == null ? null : patterns.m_6426_();
    }

    /** getItem: the banner item of this colour carrying the patterns. */
    public ItemStack m_155043_() {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(baseColor.m_41065_() + "_banner")));
        if (itemPatterns != null && !itemPatterns.isEmpty()) {
            CompoundTag data = new CompoundTag();
            data.m_128365_("Patterns", itemPatterns.m_6426_());
            BlockItem.m_186338_(stack, m_58903_(), data);
        }
        return stack;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.itemPatterns = tag.m_128437_("Patterns", Tag.TAG_COMPOUND);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (itemPatterns != null) tag.m_128365_("Patterns", itemPatterns);
    }
}
