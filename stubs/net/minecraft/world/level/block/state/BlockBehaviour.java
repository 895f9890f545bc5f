// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (SRG names kept): a block's settings (strength, collision, sound...).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;

/** What every block is built from: its properties. */
public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final boolean replaceable;
    protected final float destroyTime;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties p) {
        this.hasCollision = p.hasCollision;
        this.replaceable = p.replaceable;
        this.destroyTime = p.destroyTime;
        this.explosionResistance = p.explosionResistance;
        this.soundType = p.soundType;
    }

    /** The settings a block is built with. */
    public static class Properties {
        boolean hasCollision = true;
        boolean replaceable;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.f_56742_;

        /** of: default settings. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroy, float resistance) {
            this.destroyTime = destroy;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }

        /** strength(both) */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** noCollission: entities walk through it. */
        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        /** replaceable: placing a block overwrites it. */
        public Properties m_280170_() {
            this.replaceable = true;
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType type) {
            this.soundType = type;
            return this;
        }
    }
}
