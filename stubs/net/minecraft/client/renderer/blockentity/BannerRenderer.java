// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BannerRenderer (SRG names kept): drawing draws nothing.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

/** Banner renderer. */
public class BannerRenderer {
    /** renderPatterns: draws the banner's base and patterns on the flag part. */
    public static void m_112065_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay,
                                 ModelPart flag, Material base, boolean banner,
                                 List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {
    }
}
