/*
 * Reaches the laendli_transport tank mod through registry ids and reflection so that recruits can
 * spawn, stock, drive and fire its tanks. init resolves the fire procedures, the light weapon's
 * shoot method and two LivingEntity input fields once under a lock. Most operations call init
 * first and return early when no way to fire was found; steer and describe just use whatever init
 * resolved. spawn creates and places a tank. resupply and stockCrew load fuel, water and the
 * shells listed in AMMO into a tank or a crew member, takeShell spends one shell, and fire aims
 * and then invokes the matching weapon. Errors are swallowed and surface only as return values,
 * spawnFailure or describe.
 */
package com.example.villagerecruits.tanks;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class TankBridge {

    /**
     * Namespace of the tank mod; pathOf accepts only entities registered under it, and item and
     * entity ids are built as MOD_ID + ":" + name.
     */
    public static final String MOD_ID = "laendli_transport";
    private static final String FUEL_ITEM = "minecraft:coal";
    private static final String WATER_ITEM = "minecraft:water_bucket";

    private TankBridge() {}

    /**
     * Maps a tank's registry path to the ammo item names for AMMO_SLOTS in order, so index 0 goes
     * to slot 8 and index 1 to slot 9. Its keys also decide which paths isTank and vehiclePaths
     * treat as tanks.
     */
    public static final Map<String, String[]> AMMO = new LinkedHashMap<>();
    static {
        AMMO.put("tank_light", new String[]{"ammunition_explosive", "ammunition_explosive"});
        AMMO.put("tank",       new String[]{"ammunition_cannon_2",  "ammunition_cannoncharge"});
    }

    /**
     * Shell slots in the tank's item handler; resupply, countAmmo and takeShell walk them
     * alongside the AMMO array and stop at the shorter of the two.
     */
    private static final int[] AMMO_SLOTS = {8, 9};

    /**
     * Classes whose static execute(LevelAccessor, x, y, z, Entity) method fire calls for paths
     * other than tank_light; a class that fails to load is simply absent from FIRE_EXECUTE.
     */
    private static final Map<String, String> FIRE_PROCEDURES = new LinkedHashMap<>();

    static {
        FIRE_PROCEDURES.put("tank",       "net.mcreator.laendlitransport.procedures.TankRightClickedOnEntityProcedure");
        FIRE_PROCEDURES.put("tank_light", "net.mcreator.laendlitransport.procedures.TankLightRightClickedProcedure");
    }

    private static final String TANK_LIGHT_WEAPON = "net.mcreator.laendlitransport.entity.TankLightWeaponEntity";
    /**
     * Velocity, damage and knockback passed to the light weapon's shoot method, matching its
     * float, double and int parameters.
     */
    private static final float  TANK_LIGHT_VELOCITY = 6.5F;
    private static final double TANK_LIGHT_DAMAGE   = 5.0;
    private static final int    TANK_LIGHT_KNOCKBACK = 3;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Reason for the most recent spawn failure, read through spawnFailure(); it starts empty.
     */
    private static String spawnFailure = "";

    public static String spawnFailure() { return spawnFailure; }

    private static final Object LOCK = new Object();
    /**
     * init marks that the one-time lookup has run and available records whether at least one
     * firing route resolved; both are written under LOCK.
     */
    private static boolean init, available;
    private static final Map<String, Method> FIRE_EXECUTE = new LinkedHashMap<>();
    private static Method tankLightShoot;
    private static Field driveForward, driveStrafe;

    /**
     * Resolves the reflective handles once. init is set before any lookup, so a failure is never
     * retried and later calls return at once. If the tank entity type is missing, it stops with
     * available false. Each lookup catches its own error, so one missing class leaves the others
     * usable.
     */
    private static void init() {
        synchronized (LOCK) {
            if (init) return;
            init = true;
            try {
                if (EntityType.m_20632_(MOD_ID + ":tank").isEmpty()) return;
                for (Map.Entry<String, String> e : FIRE_PROCEDURES.entrySet()) {
                    try {
                        Method m = Class.forName(e.getValue()).getMethod(
                                "execute", LevelAccessor.class,
                                double.class, double.class, double.class, Entity.class);
                        FIRE_EXECUTE.put(e.getKey(), m);
                    } catch (Throwable ignored) {}
                }
                try {
                    tankLightShoot = Class.forName(TANK_LIGHT_WEAPON).getMethod(
                            "shoot", Level.class, LivingEntity.class, RandomSource.class,
                            float.class, double.class, int.class);
                } catch (Throwable ignored) {}
                driveForward = livingField("zza", "f_20902_");
                driveStrafe  = livingField("xxa", "f_20900_");
                // Example: if only the tank_light procedure loads and shoot does not, available is
                // true, yet fire on tank_light still returns false, because that path goes only
                // through tankLightShoot.
                available = !FIRE_EXECUTE.isEmpty() || tankLightShoot != null;
            } catch (Throwable t) {
                available = false;
            }
        }
    }

    // Tries the mapped name first, then the SRG name used in production.
    private static Field livingField(String mojang, String srg) {
        for (String name : new String[]{mojang, srg}) {
            try {
                Field f = LivingEntity.class.getDeclaredField(name);
                // Made accessible so that steer can write the field with setFloat.
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    public static boolean available() { init(); return available; }

    public static Iterable<String> vehiclePaths() { return AMMO.keySet(); }

    public static boolean isTank(Entity e) { String p = pathOf(e); return p != null && AMMO.containsKey(p); }

    /**
     * Returns the registry path of the entity's type, or null for a null entity, an unregistered
     * type or any namespace other than MOD_ID.
     */
    public static String pathOf(Entity e) {
        if (e == null) return null;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        if (id == null || !MOD_ID.equals(id.m_135827_())) return null;
        return id.m_135815_();
    }

    /**
     * Creates the entity for MOD_ID:path, tags it VR_Tank and adds it to the level, returning it
     * or null; a refused add or a thrown error also records the reason in spawnFailure.
     */
    public static Entity spawn(ServerLevel level, String path, BlockPos at) {
        init();
        if (!available || level == null || at == null) return null;
        try {
            EntityType<?> type = EntityType.m_20632_(MOD_ID + ":" + path).orElse(null);
            if (type == null) return null;
            Entity e = type.m_20615_(level);
            if (e == null) {
                spawnFailure = "EntityType.create returned null for " + path;
                return null;
            }

            // Centres the tank on the block with both rotations zero, e.g. BlockPos(10, 64, -3)
            // becomes 10.5, 64, -2.5.
            e.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            e.getPersistentData().m_128379_("VR_Tank", true);
            // Only Mob instances get the finalize-spawn event, with spawn type EVENT and no group
            // data or tag; if it throws, the error is logged and the tank is still added.
            if (e instanceof net.minecraft.world.entity.Mob mob) {
                try {
                    net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(
                            mob, level, level.m_6436_(at),
                            net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
                } catch (Throwable t) {
                    LOGGER.warn("[VillageRecruits][Tanks] finalizeSpawn failed for {} at {} - continuing without it", path, at, t);
                }
            }
            if (!level.m_7967_(e)) {
                spawnFailure = "addFreshEntity refused " + path + " at "
                        + at.m_123341_() + "," + at.m_123342_() + "," + at.m_123343_()
                        + " (removed=" + e.m_213877_() + ")";
                LOGGER.warn("[VillageRecruits][Tanks] {}", spawnFailure);
                return null; }
            return e;
        } catch (Throwable t) {
            spawnFailure = t.getClass().getSimpleName() + ": " + t.getMessage();
            LOGGER.warn("[VillageRecruits][Tanks] spawning {} at {} threw", path, at, t);
            return null; }
    }

    // Fill every ammo slot with a full stack.
    public static final int UNLIMITED_AMMO = -1;

    // Leave the ammo slots untouched.
    public static final int KEEP_AMMO = -2;

    public static void resupply(Entity e) { resupply(e, UNLIMITED_AMMO); }

    /**
     * Refills a tank: slot 0 gets 64 coal, slot 1 one water bucket and AMMO_SLOTS their shells,
     * then the fuel and water counters and flags in persistent data are reset. Non-tanks, entities
     * without a modifiable inventory, and cases where init found no firing route are left
     * untouched.
     */
    public static void resupply(Entity e, int ammo) {
        init();
        if (!available || e == null) return;
        String path = pathOf(e); if (path == null) return;
        String[] mags = AMMO.get(path); if (mags == null) return;
        try {
            IItemHandlerModifiable inv = inventoryOf(e); if (inv == null) return;
            setSlot(inv, 0, FUEL_ITEM, 64);
            setSlot(inv, 1, WATER_ITEM, 1);
            if (ammo != KEEP_AMMO) {
                // Shells are spread 64 per slot: UNLIMITED_AMMO gives 128, so both slots get 64;
                // ammo 70 gives 64 then 6; 0, or any negative other than the two constants, asks
                // for 0 in each slot.
                int left = ammo == UNLIMITED_AMMO ? 64 * AMMO_SLOTS.length : Math.max(0, ammo);
                for (int i = 0; i < AMMO_SLOTS.length && i < mags.length; i++) {
                    int put = Math.min(left, 64);
                    setSlot(inv, AMMO_SLOTS[i], MOD_ID + ":" + mags[i], put);
                    left -= put;
                }
            }
            // UNLIMITED_AMMO sets the flags true without counting; otherwise they follow the
            // shells actually present, so KEEP_AMMO reflects what the slots already hold.
            boolean loaded = ammo == UNLIMITED_AMMO || countAmmo(inv, mags) > 0;
            net.minecraft.nbt.CompoundTag data = e.getPersistentData();
            data.m_128379_("HasAmmo", loaded);
            data.m_128379_("CanFire", loaded);
            data.m_128347_("tickCounter_Fuel", 0.0);
            data.m_128347_("tickCounter_Water", 0.0);
            data.m_128347_("FuelRemaining", 6400.0);
            data.m_128347_("WaterRemaining", 10000.0);
            data.m_128379_("fuel", true);
            if (e instanceof LivingEntity le) TankFuel.clearImmobilising(le);
        } catch (Throwable ignored) {}
    }

    /**
     * Sums stack counts only over ammo slots that exist in the handler, so a smaller inventory
     * counts just the slots it has.
     */
    private static int countAmmo(IItemHandlerModifiable inv, String[] mags) {
        int n = 0;
        for (int i = 0; i < AMMO_SLOTS.length && i < mags.length; i++)
            if (AMMO_SLOTS[i] < inv.getSlots())
                n += inv.getStackInSlot(AMMO_SLOTS[i]).m_41613_();
        return n;
    }

    /**
     * Removes one shell from the first non-empty ammo slot, slot 8 before 9, then recomputes
     * HasAmmo and CanFire from the remaining count; returns true only when a shell was removed.
     */
    public static boolean takeShell(Entity e) {
        init();
        if (!available || e == null) return false;
        String path = pathOf(e); if (path == null) return false;
        String[] mags = AMMO.get(path); if (mags == null) return false;
        try {
            IItemHandlerModifiable inv = inventoryOf(e); if (inv == null) return false;
            for (int i = 0; i < AMMO_SLOTS.length && i < mags.length; i++) {
                int slot = AMMO_SLOTS[i];
                if (slot >= inv.getSlots()) continue;
                ItemStack s = inv.getStackInSlot(slot);
                if (s.m_41619_()) continue;
                // Works on a copy and writes it back through setStackInSlot, so the change goes
                // through the handler rather than editing the returned stack in place.
                s = s.m_41777_();
                s.m_41774_(1);
                inv.setStackInSlot(slot, s);
                boolean loaded = countAmmo(inv, mags) > 0;
                net.minecraft.nbt.CompoundTag data = e.getPersistentData();
                data.m_128379_("HasAmmo", loaded);
                data.m_128379_("CanFire", loaded);
return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    private static final int CREW_PACK_FIRST_SLOT = 6;

    public static void stockCrew(LivingEntity crew, String vehiclePath) {
        stockCrew(crew, vehiclePath, UNLIMITED_AMMO);
    }

    /**
     * Gives a recruit a pack for the vehicle path. A crew member that is not an
     * AbstractRecruitEntity fails the cast, which the catch swallows, so it receives nothing.
     */
    public static void stockCrew(LivingEntity crew, String vehiclePath, int magazines) {
        init();
        if (!available || crew == null || vehiclePath == null) return;
        String[] ammo = AMMO.get(vehiclePath); if (ammo == null) return;
        try {
            net.minecraft.world.Container inv = ((com.talhanation.recruits.entities.AbstractRecruitEntity) crew).getInventory();
            if (inv == null) return;
            int slot = CREW_PACK_FIRST_SLOT;
            slot = give(inv, slot, FUEL_ITEM, 64);
            slot = give(inv, slot, WATER_ITEM, 1);
            // Example for tank with UNLIMITED_AMMO and every item present: slots 6 to 9 get 64
            // coal, a water bucket, 64 ammunition_cannon_2 and 64 ammunition_cannoncharge. A
            // positive count gives only the first ammo item, capped at 64, so 100 gives 64; zero
            // or negative counts give no shells.
            if (magazines == UNLIMITED_AMMO) {
                for (String mag : ammo) slot = give(inv, slot, MOD_ID + ":" + mag, 64);
            } else if (magazines > 0) {
                slot = give(inv, slot, MOD_ID + ":" + ammo[0], Math.min(magazines, 64));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Overwrites the slot and returns the next index; an out-of-range slot or unknown item id
     * returns the same index, so the next item tries that slot.
     */
    private static int give(net.minecraft.world.Container inv, int slot, String itemId, int count) {
        if (slot < 0 || slot >= inv.m_6643_()) return slot;
        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
        net.minecraft.world.item.Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        if (item == null) return slot;
        inv.m_6836_(slot, new ItemStack(item, count));
        return slot + 1;
    }

    /**
     * Turns the vehicle toward the target, then fires: tank_light through the static shoot method
     * with the level's random source, any other path through its execute procedure at the
     * vehicle's position. On success it stores a long read from the level under vr_last_fire; a
     * missing handle or any thrown error returns false, with the aim already applied.
     */
    public static boolean fire(ServerLevel level, Entity vehicle, LivingEntity target) {
        init();
        if (!available || vehicle == null || target == null) return false;
        String path = pathOf(vehicle);if (path == null) return false;
        try {
            aim(vehicle, target);
            if ("tank_light".equals(path)) {
                if (tankLightShoot == null) return false;
                tankLightShoot.invoke(null, level, (LivingEntity) vehicle, level.f_46441_,
                        TANK_LIGHT_VELOCITY, TANK_LIGHT_DAMAGE, TANK_LIGHT_KNOCKBACK);
            } else {
                Method proc = FIRE_EXECUTE.get(path);
                if (proc == null) return false;
                proc.invoke(null, (LevelAccessor) level,
                        vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(),
                        (Entity) vehicle);
            }
            vehicle.getPersistentData().m_128356_("vr_last_fire", level.m_46467_());
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Applies the yaw and pitch from vehicle to target to the vehicle and to its first passenger
     * only, also setting head and body yaw on living entities.
     */
    public static void aim(Entity vehicle, LivingEntity target) {
        if (vehicle == null || target == null) return;
        double dx = target.m_20185_() - vehicle.m_20185_();
        double dy = target.m_20188_() - vehicle.m_20188_();
        double dz = target.m_20189_() - vehicle.m_20189_();
        // 57.29577951308232 converts radians to degrees, and the -90 offset sets the zero
        // direction: a target along +z (dx 0, dz 10) gives 90 - 90 = 0, and one along +x gives
        // -90.
        float yaw  = (float)(Math.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        // Pitch is negative for a higher target: dy 10 over a horizontal distance of 10 gives 45
        // degrees, so pitch -45.
        float pitch = (float)(-(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 57.29577951308232));
        vehicle.m_146922_(yaw);
        vehicle.m_146926_(pitch);
        if (vehicle instanceof LivingEntity vle) { vle.m_5616_(yaw); vle.m_5618_(yaw); }
        Entity rider = vehicle.m_20197_().isEmpty() ? null : vehicle.m_20197_().get(0);
        if (rider instanceof LivingEntity r) {
            r.m_146922_(yaw); r.m_146926_(pitch);
            r.m_5616_(yaw); r.m_5618_(yaw);
        }
    }

    /**
     * Turns rider and vehicle to bodyYaw and writes throttle into the rider's forward input field
     * with strafe zero. Either field is skipped if init did not find it, and available is not
     * checked.
     */
    public static void steer(Entity vehicle, LivingEntity rider, float throttle, float bodyYaw) {
        init();
        if (vehicle == null || rider == null) return;
        try {
            rider.m_146922_(bodyYaw); rider.m_5616_(bodyYaw); rider.m_5618_(bodyYaw);
            if (driveForward != null) driveForward.setFloat(rider, throttle);
            if (driveStrafe != null)  driveStrafe.setFloat(rider, 0.0F);
            vehicle.m_146922_(bodyYaw);
            if (vehicle instanceof LivingEntity vle) { vle.m_5616_(bodyYaw); vle.m_5618_(bodyYaw); }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the item-handler capability only when it is modifiable; otherwise, or on any error,
     * null, which makes resupply and takeShell stop early.
     */
    private static IItemHandlerModifiable inventoryOf(Entity e) {
        try {
            return e.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve()
                    .filter(h -> h instanceof IItemHandlerModifiable)
                    .map(h -> (IItemHandlerModifiable) h).orElse(null);
        } catch (Throwable t) { return null; }
    }

    /**
     * Leaves the slot alone when it already holds the same item in at least the requested count,
     * so a limited resupply never shrinks a larger stack; out-of-range slots and unknown ids are
     * ignored.
     */
    private static void setSlot(IItemHandlerModifiable inv, int slot, String itemId, int count) {
        try {
            if (inv == null || slot < 0 || slot >= inv.getSlots()) return;
            ResourceLocation rl = ResourceLocation.m_135820_(itemId);
            net.minecraft.world.item.Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
            if (item == null) return;
            ItemStack have = inv.getStackInSlot(slot);
            if (have.m_41720_() == item && have.m_41613_() >= count) return;
            inv.setStackInSlot(slot, new ItemStack(item, count));
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a one-line diagnostic: whether the tank type exists, which fire procedures loaded,
     * whether shoot and both input fields resolved, then ok or MISSING for each AMMO path.
     */
    public static String describe() {
        init();
        StringBuilder sb = new StringBuilder();
        sb.append("laendli=").append(EntityType.m_20632_(MOD_ID + ":tank").isPresent())
          .append(" fireProc=").append(FIRE_EXECUTE.keySet())
          .append(" lightShoot=").append(tankLightShoot != null)
          .append(" steer=").append(driveForward != null && driveStrafe != null);
        for (Map.Entry<String, String[]> e : AMMO.entrySet())
            sb.append(" | ").append(e.getKey()).append("=")
                    .append(EntityType.m_20632_(MOD_ID + ":" + e.getKey()).isPresent() ? "ok" : "MISSING");
        return sb.toString();
    }
}
