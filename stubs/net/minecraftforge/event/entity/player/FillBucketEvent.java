// Stand-in for Forge's net.minecraftforge.event.entity.player.FillBucketEvent: a player uses a bucket.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;

/** Fired when a player fills or empties a bucket; cancelling stops it. */
@Cancelable
@HasResult
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack current;
    private final Level level;
    private final HitResult target;

    /**
     * @param player  the player
     * @param current the bucket used
     * @param level   the level
     * @param target  what the bucket points at, or null
     */
    public FillBucketEvent(Player player, ItemStack current, Level level, HitResult target) {
        super(player);
        this.current = current;
        this.level = level;
        this.target = target;
    }

    /** The bucket used. */
    public ItemStack getEmptyBucket() {
        return current;
    }

    /** The level. */
    public Level getLevel() {
        return level;
    }

    /** What the bucket points at, or null. */
    public HitResult getTarget() {
        return target;
    }
}
