package com.example.villagerecruits.firearms;

import com.example.villagerecruits.config.VRConfig;
import com.example.villagerecruits.events.FirearmModFlags;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Line-of-fire checks for recruits carrying tacz guns.
 *
 * <p>Such a recruit may shoot through blocks a tacz bullet passes: anything in the
 * {@code tacz:bullet_ignore} tag, glass-like blocks while tacz's {@code DESTROY_GLASS} is on, and the blocks
 * listed in tacz's {@code PASS_THROUGH_BLOCKS}. Entities never block the line; only blocks do.</p>
 *
 * <p>Inert without {@code tacz}, and behind {@code BULLET_SIGHT_THROUGH_COVER}.</p>
 */
public final class BulletLineOfSight {

    private BulletLineOfSight() {
    }

    /** Blocks a tacz bullet ignores outright. */
    private static final TagKey<Block> BULLET_IGNORE =
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("tacz", "bullet_ignore"));
    /** Targets farther than this are never in line of fire. */
    private static final double MAX_RANGE = 128.0;
    /** How often tacz's ammo config is re-read, so an edit applies without a restart. */
    private static final long CONFIG_REFRESH_MS = 30_000L;

    /**
     * configResolved is set before the lookup runs, so a failed lookup is never retried and
     * configAvailable stays false.
     */
    private static volatile boolean configResolved;
    private static volatile boolean configAvailable;
    private static Field passThroughField;
    private static Field destroyGlassField;
    private static Method specGet;
    private static volatile long nextRefresh;

    /** Whether {@code shooter} is a recruit holding a tacz gun while the feature is on. */
    public static boolean penetratesCover(LivingEntity shooter) {
        // Non-recruits never shoot through cover, even when holding a tacz gun.
        if (!(shooter instanceof AbstractRecruitEntity)) {
            return false;
        }
        if (!FirearmModFlags.TACZ_PRESENT || !enabled()) {
            return false;
        }
        return TaczBridge.isGun(shooter.m_21205_().m_41720_());
    }

    /** Master switch; a failed config read counts as off. */
    public static boolean enabled() {
        try {
            return VRConfig.COMMON.BULLET_SIGHT_THROUGH_COVER.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether a bullet leaving {@code shooter}'s eyes would reach {@code target}'s eyes, with blocks the
     * bullet passes through discounted. Null, cross-level and out-of-range targets are false.
     */
    public static boolean hasShot(LivingEntity shooter, Entity target) {
        if (shooter == null || target == null || target.m_9236_() != shooter.m_9236_()) {
            return false;
        }
        Vec3 from = new Vec3(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
        Vec3 to = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_());
        // Distance is measured eye to eye in blocks; exactly 128 still counts as in range.
        if (to.m_82554_(from) > MAX_RANGE) {
            return false;
        }
        return hasShot(shooter.m_9236_(), from, to, shooter);
    }

    /**
     * Whether {@code shooter} can fire from {@code from} to {@code to}: the bullet-aware trace for a
     * recruit with a tacz gun, otherwise a plain collider ray trace that must miss every block.
     */
    public static boolean lineOfFire(LivingEntity shooter, Vec3 from, Vec3 to) {
        if (shooter == null) {
            return false;
        }
        Level level = shooter.m_9236_();
        if (penetratesCover(shooter)) {
            return hasShot(level, from, to, shooter);
        }
        // Fallback trace: any collider hit blocks the shot, and fluids never do.
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Whether the straight line from {@code from} to {@code to} is free of any block whose collision shape
     * would stop a tacz bullet. Blocks the bullet passes through are skipped; entities are not tested.
     */
    public static boolean hasShot(Level level, Vec3 from, Vec3 to, Entity ignore) {
        if (level == null) {
            return false;
        }
        ClipContext ctx = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignore);
        // Air and bullet-transparent blocks yield null and never stop the line; other blocks are
        // tested against their collision shape, and an overall null result means the line is
        // clear.
        BlockHitResult hit = BlockGetter.m_151361_(from, to, ctx, (c, pos) -> {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || isTransparentToBullet(state)) {
                return null;
            }
            VoxelShape shape = c.m_45694_(state, level, pos);
            return level.m_45558_(c.m_45702_(), c.m_45693_(), pos, shape, state);
        }, c -> null);
        return hit == null;
    }

    /**
     * Whether a tacz bullet passes through {@code state}:
     *
     * <ul>
     *   <li>blocks in the {@code tacz:bullet_ignore} tag;</li>
     *   <li>glass-like blocks, while tacz's {@code DESTROY_GLASS} is on;</li>
     *   <li>blocks listed in tacz's {@code PASS_THROUGH_BLOCKS}.</li>
     * </ul>
     */
    public static boolean isTransparentToBullet(BlockState state) {
        if (state == null) {
            // A null state is treated as passable, not as blocking.
            return true;
        }
        if (state.m_204336_(BULLET_IGNORE)) {
            return true;
        }
        if (destroysGlass() && isGlassLike(state)) {
            return true;
        }
        Set<String> extra = passThroughIds();
        // An empty list skips the registry lookup.
        if (extra.isEmpty()) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Entries are trimmed and lowercased when mirrored, then compared with the full
        // "namespace:path" form, so an entry without a namespace never matches.
        return id != null && extra.contains(id.toString());
    }

    /** Glass blocks, stained glass panes and iron bars (which includes plain glass panes), by block class. */
    private static boolean isGlassLike(BlockState state) {
        Block block = state.m_60734_();
        return (block instanceof AbstractGlassBlock)
                || (block instanceof StainedGlassPaneBlock)
                || (block instanceof IronBarsBlock);
    }

    // ---------------------------------------------------------------- config mirror

    private static volatile Set<String> passThrough = Set.of();
    /**
     * Starts true, so glass counts as passable until tacz's value is read; a value that is not a
     * Boolean also reads as true.
     */
    private static volatile boolean destroyGlass = true;

    /** Looks up tacz's ammo config values once, reflectively. */
    private static void resolveConfig() {
        // Double-checked: once resolution has run, this unlocked test skips the lock.
        if (configResolved) {
            return;
        }
        synchronized (BulletLineOfSight.class) {
            if (configResolved) {
                return;
            }
            // Marked before trying, so a missing class or field costs one failed lookup and is
            // never looked up again.
            configResolved = true;
            if (!FirearmModFlags.TACZ_PRESENT) {
                return;
            }
            try {
                Class<?> cfg = Class.forName("com.tacz.guns.config.common.AmmoConfig");
                passThroughField = cfg.getField("PASS_THROUGH_BLOCKS");
                destroyGlassField = cfg.getField("DESTROY_GLASS");
                specGet = Class.forName("net.minecraftforge.common.ForgeConfigSpec$ConfigValue").getMethod("get");
                configAvailable = true;
            } catch (Throwable ignored) {
                configAvailable = false;
            }
        }
    }

    private static void refresh() {
        resolveConfig();
        if (!configAvailable) {
            return;
        }
        long now = System.currentTimeMillis();
        // Re-read at most every 30 s; between reads the last mirrored values are served.
        if (now < nextRefresh) {
            return;
        }
        // The deadline moves before the read, so a failing read is retried only after the next
        // interval, not on every call.
        nextRefresh = now + CONFIG_REFRESH_MS;
        try {
            Object raw = specGet.invoke(passThroughField.get(null));
            Set<String> ids = new HashSet<>();
            if (raw instanceof List<?> list) {
                for (Object o : list) {
                    if (o != null) {
                        ids.add(o.toString().trim().toLowerCase(java.util.Locale.ROOT));
                    }
                }
            }
            // A fresh set is published in one write, so readers never see it half-filled; a value
            // that is not a list publishes an empty set.
            passThrough = ids;
            Object glass = specGet.invoke(destroyGlassField.get(null));
            // Anything but Boolean false reads as true.
            destroyGlass = !(glass instanceof Boolean b) || b;
        } catch (Throwable ignored) {
            /* keep what is there */
        }
    }

    private static Set<String> passThroughIds() {
        refresh();
        return passThrough;
    }

    private static boolean destroysGlass() {
        refresh();
        return destroyGlass;
    }

    /** Forces a re-read of the tacz values on next use. */
    public static void reset() {
        // A zero deadline forces the next use to read tacz again; until then glass is passable and
        // the list is empty. Resolution itself is not redone.
        nextRefresh = 0L;
        passThrough = Set.of();
        destroyGlass = true;
    }

    /** One-line state report. */
    public static String describe() {
        refresh();
        return "bulletSight enabled=" + enabled()
                + " tacz=" + FirearmModFlags.TACZ_PRESENT
                + " destroyGlass=" + destroysGlass()
                + " passThrough=" + passThroughIds().size()
                + " (tag tacz:bullet_ignore also applies)";
    }
}
