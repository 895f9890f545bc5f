// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (SRG names kept): a block's break/place/hit sounds.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a block material. */
public class SoundType {
    /** WOOD */
    public static final SoundType f_56736_ = new SoundType("wood");
    /** GRAVEL */
    public static final SoundType f_56739_ = new SoundType("gravel");
    /** GRASS */
    public static final SoundType f_56740_ = new SoundType("grass");
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone");
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal");
    /** GLASS */
    public static final SoundType f_56744_ = new SoundType("glass");
    /** SAND */
    public static final SoundType f_56746_ = new SoundType("sand");

    private final SoundEvent placeSound;
    private final SoundEvent hitSound;

    private SoundType(String material) {
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("block." + material + ".place"));
        this.hitSound = SoundEvent.m_262824_(new ResourceLocation("block." + material + ".hit"));
    }

    /** getPlaceSound */
    public SoundEvent m_56777_() {
        return placeSound;
    }

    /** getHitSound */
    public SoundEvent m_56778_() {
        return hitSound;
    }
}
