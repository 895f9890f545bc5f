/*
 * Paints a shield with its faction's banner design by copying that banner item's block-entity data
 * onto the shield. Built tags are cached per faction id and rebuilt only when the hash of the
 * faction banner NBT changes; reset clears the cache.
 */
package com.example.villagerecruits.faction;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ShieldBannerPainter {

    private ShieldBannerPainter() {}

    /**
     * Maps faction id to the last built tag and the banner NBT hash it came from, with hash 0
     * standing for no banner.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    private static final class Cached {
        final int bannerHash;
        final CompoundTag blockEntityTag;
        Cached(int bannerHash, CompoundTag blockEntityTag) {
            this.bannerHash = bannerHash;
            this.blockEntityTag = blockEntityTag;
        }
    }

    /**
     * Returns true only when the shield's data was changed; an empty stack, blank faction id,
     * missing banner or already matching data gives false.
     */
    public static boolean apply(ItemStack shield, String factionId) {
        if (shield == null || shield.m_41619_()) return false;
        if (factionId == null || factionId.isEmpty()) return false;
        CompoundTag target = targetTag(factionId);
        if (target == null) return false;
        CompoundTag current = BlockItem.m_186336_(shield);
        if (current != null && current.equals(target)) return false;
        // A copy is written so the cached tag is never shared with the item.
        BlockItem.m_186338_(shield, BlockEntityType.f_58935_, target.m_6426_());
        return true;
    }

    private static CompoundTag targetTag(String factionId) {
        CompoundTag bannerNbt = VillageBannerPainter.factionBannerNbt(factionId);
        int hash = bannerNbt == null ? 0 : bannerNbt.hashCode();
        Cached c = CACHE.get(factionId);
        // A null build result is cached too, so a faction without a usable banner returns null
        // quickly until its banner NBT changes.
        if (c != null && c.bannerHash == hash) return c.blockEntityTag;
        CompoundTag be = build(bannerNbt);
        CACHE.put(factionId, new Cached(hash, be));
        return be;
    }

    private static CompoundTag build(CompoundTag bannerNbt) {
        if (bannerNbt == null) return null;
        ItemStack banner = ItemStack.m_41712_(bannerNbt);
        // NBT that does not yield a banner item gives no tag.
        if (banner.m_41619_() || !(banner.m_41720_() instanceof BannerItem bannerItem)) return null;

        CompoundTag src = BlockItem.m_186336_(banner);
        CompoundTag be = src == null ? new CompoundTag() : src.m_6426_();
        // Base is set to the banner item's dye colour id and id to the banner block entity type's
        // registry name.
        be.m_128405_("Base", bannerItem.m_40545_().m_41060_());
        be.m_128359_("id", BlockEntityType.m_58954_(BlockEntityType.f_58935_).toString());
        return be;
    }

    public static void reset() {
        CACHE.clear();
    }
}
