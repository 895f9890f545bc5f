// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (SRG names kept): a sound by id (nothing is played here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound event. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
