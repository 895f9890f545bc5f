// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent: AddLayers gives the entity renderers to add layers to.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** The base of the entity renderer events. */
public class EntityRenderersEvent extends Event {
    /** Fired once the renderers exist, to add render layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, LivingEntityRenderer<?, ?>> renderers;

        /** @param renderers the living entity renderers by entity type */
        public AddLayers(Map<EntityType<?>, LivingEntityRenderer<?, ?>> renderers) {
            this.renderers = renderers;
        }

        /** The renderer of an entity type, or null. */
        @SuppressWarnings("unchecked")
        public <T extends LivingEntity, R extends LivingEntityRenderer<T, ? extends EntityModel<T>>> R getRenderer(
                EntityType<? extends T> entityType) {
            return (R) renderers.get(entityType);
        }
    }
}
