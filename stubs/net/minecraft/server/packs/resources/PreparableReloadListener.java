// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener: something that reloads when the datapacks do.
package net.minecraft.server.packs.resources;

/** A datapack reload listener (the server calls the resource-manager kind directly here). */
public interface PreparableReloadListener {
}
