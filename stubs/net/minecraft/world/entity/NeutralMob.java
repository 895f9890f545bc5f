// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.NeutralMob: the marker of mobs that anger when provoked.
package net.minecraft.world.entity;

public interface NeutralMob {
}
