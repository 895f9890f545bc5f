// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BannerPattern (SRG names kept): a banner pattern by its hash name.
package net.minecraft.world.level.block.entity;

/** A banner pattern, as written in banner NBT ("Pattern"). */
public class BannerPattern {
    private final String hashname;

    /** The pattern of the hash name. */
    public BannerPattern(String hashname) {
        this.hashname = hashname;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BannerPattern p && p.hashname.equals(hashname);
    }

    @Override
    public int hashCode() {
        return hashname.hashCode();
    }
}
