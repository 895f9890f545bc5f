/*
 * Draws a faction banner above and behind recruits that the server has flagged as leaders. On each
 * render call the layer checks the shared leader set, maps the recruit's scoreboard team name to a
 * faction in the client's faction list, turns that faction's banner NBT into a base colour and a
 * pattern list, and draws it with the banner flag model part. Parsed banners are kept in a static
 * map keyed by faction id and reused while the NBT hash stays the same, so parsing runs again only
 * when a faction's banner changes.
 */
package com.example.villagerecruits.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Axis;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Layer that draws the faction banner on recruits marked as leaders (see
 * {@link LeaderBannerClient}).
 *
 * <p>The banner comes from the client's faction list, matched by the recruit's team
 * name. Nothing is drawn if there is no matching faction or banner.
 */
@OnlyIn(Dist.CLIENT)
public class LeaderBannerLayer<T extends AbstractRecruitEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    // Placement of the banner relative to the entity's model origin.
    private static final float UP_OFFSET   = 2.3f;
    /**
     * The up offset is applied negated below, because in this pose stack upward is negative Y.
     */
    private static final float BACK_OFFSET = 0.3f;
    // Rotation around the vertical axis, in degrees.
    private static final float FACE_YAW    = 180.0f;
    // Banner size.
    private static final float SCALE = 2.0f / 3.0f;
    // Vertical position of the flag part.
    private static final float FLAG_Y      = -32.0f;

    /** Cached parsed view of a faction's banner. Rebuilt when the faction's NBT changes. */
    private record Cached(int bannerHash, DyeColor base, List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {}

    /**
     * Looked up lazily per layer instance and then reused for every recruit this renderer draws.
     * It stays null after a failed lookup, so the lookup is tried again on the next frame.
     */
    private ModelPart flag;
    /**
     * Shared by all layer instances and keyed by faction id. Entries are overwritten when a banner
     * changes but never removed.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    public LeaderBannerLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.m_20145_()) return;
        if (!LeaderBannerClient.isLeader(entity.m_19879_())) return;

        Cached banner = resolve(entity);
        // The placeholder cached for NBT that is not a banner item has an empty pattern list, so
        // such factions draw nothing.
        if (banner == null || banner.patterns.isEmpty()) return;

        ModelPart part = flagPart();
        if (part == null) return;

        // The push here and the pop at the end keep this transform from leaking into later layers.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, -UP_OFFSET, BACK_OFFSET);           // up and back
        poseStack.m_252781_(Axis.f_252436_.m_252977_(FACE_YAW));    // turn around
        poseStack.m_85841_(SCALE, -SCALE, -SCALE);                 // negative-Y = vanilla banner orientation
        // Both fields are set on every call because the same part object is shared by all recruits
        // and is positioned only here.
        part.f_104203_ = 0;
        part.f_104201_ = FLAG_Y;
        BannerRenderer.m_112065_(poseStack, buffer, packedLight, OverlayTexture.f_118083_,
                part, ModelBakery.f_119224_, true, banner.patterns);
        poseStack.m_85849_();
    }

    /**
     * Any error while fetching the model layer yields null, so the banner is skipped instead of
     * breaking the render.
     */
    private ModelPart flagPart() {
        if (flag == null) {
            try {
                flag = Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171264_)
                        .m_171324_("flag");
            } catch (Throwable t) {
                return null;
            }
        }
        return flag;
    }

    private static Cached resolve(AbstractRecruitEntity entity) {
        // The banner comes from the faction named by the recruit's team.
        String factionId = teamName(entity);
        if (factionId == null) return null;

        CompoundTag bannerNbt = factionBannerNbt(factionId);
        if (bannerNbt == null) return null;

        // If the faction's banner is edited, its NBT hash changes, the check below fails, and the
        // entry is rebuilt and overwritten.
        int hash = bannerNbt.hashCode();
        Cached c = CACHE.get(factionId);
        if (c != null && c.bannerHash == hash) return c;

        ItemStack stack = ItemStack.m_41712_(bannerNbt);
        // A placeholder is cached for NBT that is empty or not a banner item, so the same bad data
        // is not parsed again on every frame.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof BannerItem bannerItem)) {
            CACHE.put(factionId, new Cached(hash, DyeColor.WHITE, List.of()));
            return CACHE.get(factionId);
        }
        DyeColor base = bannerItem.m_40545_();
        ListTag itemPatterns = BannerBlockEntity.m_58487_(stack);
        // Combines the item's base colour with its stored pattern list into the pattern and colour
        // pairs that the banner renderer takes.
        List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerBlockEntity.m_58484_(base, itemPatterns);
        Cached built = new Cached(hash, base, patterns);
        CACHE.put(factionId, built);
        return built;
    }

    private static String teamName(AbstractRecruitEntity entity) {
        // The recruit's scoreboard team.
        Team team = entity.m_5647_();
        if (team == null) return null;
        String name = team.m_5758_();
        // A missing or empty team name counts as no faction, so recruits without a team never
        // search the faction list.
        return name == null || name.isEmpty() ? null : name;
    }

    /**
     * Returns the banner of the first faction whose id matches. If that faction's banner is null
     * or empty, it returns null without checking any later factions. Any exception during the scan
     * also returns null.
     */
    private static CompoundTag factionBannerNbt(String factionId) {
        try {
            List<RecruitsFaction> factions = ClientManager.factions;
            if (factions == null) return null;
            for (RecruitsFaction f : factions) {
                if (f == null) continue;
                if (!factionId.equals(f.getStringID())) continue;
                CompoundTag nbt = f.getBanner();
                if (nbt == null || nbt.m_128456_()) return null;
                return nbt;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
