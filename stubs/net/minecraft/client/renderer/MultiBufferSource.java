// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: where draw calls would go.
package net.minecraft.client.renderer;

/** Vertex buffer source. */
public interface MultiBufferSource {
}
