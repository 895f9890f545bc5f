// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.EntityModel: an entity's model.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity's model. */
public abstract class EntityModel<T extends Entity> {
}
