/*
 * Attaches the leader-banner layer to recruit renderers when Forge fires the add-layers event on
 * the mod bus, on the client only. A fixed list of recruit entity types is passed one at a time to
 * a generic helper, which fetches that type's living-entity renderer and binds a new layer
 * instance to it. Each renderer therefore gets its own layer object, and with it its own cached
 * flag part.
 */
package com.example.villagerecruits.client.render;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.init.ModEntityTypes;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds a {@link LeaderBannerLayer} to each recruit renderer.
 */
@Mod.EventBusSubscriber(modid = "village_recruits", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VRClientRenderSetup {
    private VRClientRenderSetup() {}

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Add the leader banner layer to every recruit renderer type; types without a
        // renderer are skipped.
        add(event, ModEntityTypes.RECRUIT.get());
        add(event, ModEntityTypes.RECRUIT_SHIELDMAN.get());
        add(event, ModEntityTypes.BOWMAN.get());
        add(event, ModEntityTypes.CROSSBOWMAN.get());
        add(event, ModEntityTypes.NOMAD.get());
        add(event, ModEntityTypes.HORSEMAN.get());
        add(event, ModEntityTypes.SCOUT.get());
        add(event, ModEntityTypes.MESSENGER.get());
        add(event, ModEntityTypes.PATROL_LEADER.get());
        add(event, ModEntityTypes.CAPTAIN.get());
        add(event, ModEntityTypes.VILLAGER_NOBLE.get());
        add(event, ModEntityTypes.SIEGE_ENGINEER.get());
    }

    private static <T extends AbstractRecruitEntity, M extends EntityModel<T>> void add(
            EntityRenderersEvent.AddLayers event,
            EntityType<? extends T> type) {
        // The renderer's model type M is inferred at each call, not checked, and a type with no
        // living-entity renderer returns null.
        LivingEntityRenderer<T, M> renderer = event.getRenderer(type);
        if (renderer == null) return;
        // The new layer takes this renderer as its parent, so it draws with that renderer's model
        // context.
        renderer.m_115326_(new LeaderBannerLayer<>(renderer));
    }
}
