// Stand-in for Forge's net.minecraftforge.event.level.BlockEvent: a block is broken by a player or placed by an entity.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** The base of the block events. */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    /**
     * @param level the level
     * @param pos   the block's position
     * @param state the block's state
     */
    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    /** The level. */
    public LevelAccessor getLevel() {
        return level;
    }

    /** The block's position. */
    public BlockPos getPos() {
        return pos;
    }

    /** The block's state. */
    public BlockState getState() {
        return state;
    }

    /** Fired when a player is about to break a block; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;

        /**
         * @param level  the level
         * @param pos    the block
         * @param state  its state
         * @param player who breaks it
         */
        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        /** Who breaks the block. */
        public Player getPlayer() {
            return player;
        }
    }

    /** Fired when an entity places a block; cancelling undoes it. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        /**
         * @param level         the level
         * @param pos           where the block is placed
         * @param placedBlock   the state placed
         * @param placedAgainst the block it was placed against
         * @param entity        who places it, or null
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst,
                                Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        /** Who places the block, or null. */
        public Entity getEntity() {
            return entity;
        }

        /** The state placed. */
        public BlockState getPlacedBlock() {
            return getState();
        }
    }
}
