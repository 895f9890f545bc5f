// Stand-in for Forge's net.minecraftforge.event.level.ExplosionEvent: an explosion; Detonate lists what it will destroy.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** The base of the explosion events. */
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    /**
     * @param level     the level
     * @param explosion the explosion
     */
    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    /** The level. */
    public Level getLevel() {
        return level;
    }

    /** The explosion. */
    public Explosion getExplosion() {
        return explosion;
    }

    /** Fired when an explosion has found what it hits; listeners may remove blocks and entities from the lists. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        /**
         * @param level            the level
         * @param explosion        the explosion
         * @param affectedBlocks   the blocks it will destroy (a modifiable list)
         * @param affectedEntities the entities it will hit (a modifiable list)
         */
        public Detonate(Level level, Explosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
            super(level, explosion);
            this.affectedBlocks = affectedBlocks;
            this.affectedEntities = affectedEntities;
        }

        /** The blocks the explosion will destroy; removing one spares it. */
        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }
    }
}
