package com.example.villagerecruits.firearms;

import com.example.villagerecruits.config.VRConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Fits tacz attachments to a gun. Attachments are discovered from tacz's attachment index by reflection,
 * grouped by attachment type, and only those tacz's {@code IGun#allowAttachment} accepts are installed.
 */
final class TaczAttachments {

    private TaczAttachments() {
    }

    /** Attachment id fragment that is never fitted to a recruit's gun. */
    private static final String HIGH_EXPLOSIVE = "ammo_mod_he";

    /**
     * LOCK guards init only; index() caches without it, so concurrent first calls may each build
     * the table, and the last write wins.
     */
    private static final Object LOCK = new Object();
    private static boolean init;
    private static boolean available;

    /* tacz: GETTERS. */
    private static Method allCommonAttachmentIndex; // TimelessAPI#getAllCommonAttachmentIndex() -> Set<Entry<ResourceLocation, IAttachmentIndex>>
    private static Method builderCreate, builderSetId, builderBuild; // AttachmentItemBuilder
    private static Method getIAttachmentOrNull;  // IAttachment#getIAttachmentOrNull(ItemStack)
    private static Method attachmentGetType; // IAttachment#getType(ItemStack) -> AttachmentType
    private static Method attachmentGetId;   // IAttachment#getAttachmentId(ItemStack) -> ResourceLocation

    /* tacz: SETTERS - tacz's own compatibility judge and installer. */
    private static Method getIGunOrNull; // IGun#getIGunOrNull(ItemStack)
    private static Method allowAttachment;    // IGun#allowAttachment(ItemStack gun, ItemStack attachment)
    private static Method allowAttachmentType;   // IGun#allowAttachmentType(ItemStack gun, AttachmentType)
    private static Method installAttachment;   // IGun#installAttachment(ItemStack, ItemStack)

    /* the gun index, for the gun's type. */
    private static Method getCommonGunIndex;  // TimelessAPI#getCommonGunIndex(ResourceLocation) -> Optional<CommonGunIndex>
    private static Method gunIndexGetType;   // CommonGunIndex#getType()

    /** Attachment type to its attachment ids, built once from tacz's index. */
    private static Map<Object, List<ResourceLocation>> byType;

    /** tacz gun type that prefers the configured scope attachments. */
    private static final String SNIPER_TYPE = "sniper";

    private static void init() {
        synchronized (LOCK) {
            if (init) {
                return;
            }
            // Marked done before the lookups, so a missing tacz fails once and every later call
            // sees available false.
            init = true;
            try {
                Class<?> timeless = Class.forName("com.tacz.guns.api.TimelessAPI");
                allCommonAttachmentIndex = timeless.getMethod("getAllCommonAttachmentIndex");
                getCommonGunIndex = timeless.getMethod("getCommonGunIndex", ResourceLocation.class);
                gunIndexGetType = Class.forName("com.tacz.guns.resource.index.CommonGunIndex").getMethod("getType");

                Class<?> builder = Class.forName("com.tacz.guns.api.item.builder.AttachmentItemBuilder");
                builderCreate = builder.getMethod("create");
                builderSetId = builder.getMethod("setId", ResourceLocation.class);
                builderBuild = builder.getMethod("build");

                Class<?> iAttachment = Class.forName("com.tacz.guns.api.item.IAttachment");
                getIAttachmentOrNull = iAttachment.getMethod("getIAttachmentOrNull", ItemStack.class);
                attachmentGetType = iAttachment.getMethod("getType", ItemStack.class);
                attachmentGetId = iAttachment.getMethod("getAttachmentId", ItemStack.class);

                Class<?> iGun = Class.forName("com.tacz.guns.api.item.IGun");
                getIGunOrNull = iGun.getMethod("getIGunOrNull", ItemStack.class);
                allowAttachment = iGun.getMethod("allowAttachment", ItemStack.class, ItemStack.class);
                Class<?> typeCls = Class.forName("com.tacz.guns.api.item.attachment.AttachmentType");
                allowAttachmentType = iGun.getMethod("allowAttachmentType", ItemStack.class, typeCls);
                installAttachment = iGun.getMethod("installAttachment", ItemStack.class, ItemStack.class);
                // Reached only if every class and method was found; one missing method disables
                // fitting entirely.
                available = true;
            } catch (Throwable ignored) {
                available = false;
            }
        }
    }

    /**
     * Installs one seeded-random allowed attachment for each attachment type the gun accepts. Returns how
     * many were installed; {@code 0} when tacz is missing, the stack is not a gun, or any call fails.
     */
    static int fit(ItemStack gun, ResourceLocation gunId, long seed) {
        init();
        if (!available || gun == null || gun.m_41619_()) {
            return 0;
        }
        try {
            Object iGun = getIGunOrNull.invoke(null, gun);
            if (iGun == null) {
                return 0;
            }
            // Sniper status comes from tacz's gun index by id, not from the stack; an unknown or
            // null id counts as not a sniper.
            boolean sniper = SNIPER_TYPE.equalsIgnoreCase(typeOfGun(gunId));
            Map<Object, List<ResourceLocation>> index = index();
            if (index.isEmpty()) {
                return 0;
            }
            // With the same seed, the same table and the same gun, the choices repeat, since one
            // Random is drawn from in table order.
            Random rnd = new Random(seed);
            int fitted = 0;
            for (Map.Entry<Object, List<ResourceLocation>> slot : index.entrySet()) {
                // Slots the gun does not accept are skipped before any candidate stacks are built.
                Object hasSlot = allowAttachmentType.invoke(iGun, gun, slot.getKey());
                if (!Boolean.TRUE.equals(hasSlot)) {
                    continue;
                }
                // Collect the slot's allowed candidates first; a sniper then prefers those matching the
                // configured scope patterns, falling back to all of them when none match.
                List<ItemStack> ok = new ArrayList<>();
                for (ResourceLocation id : slot.getValue()) {
                    ItemStack att = buildAttachment(id);
                    if (att == null || att.m_41619_()) {
                        continue;
                    }
                    Object allowed = allowAttachment.invoke(iGun, gun, att);
                    if (Boolean.TRUE.equals(allowed)) {
                        ok.add(att);
                    }
                }
                if (ok.isEmpty()) {
                    continue;
                }
                List<ItemStack> preferred = sniper ? magnified(ok) : List.of();
                List<ItemStack> from = preferred.isEmpty() ? ok : preferred;
                installAttachment.invoke(iGun, gun, from.get(rnd.nextInt(from.size())));
                // One attachment per accepted slot, so the result counts slots, not candidates.
                fitted++;
            }
            return fitted;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Builds the per-{@code AttachmentType} candidate table from tacz once, then serves it from cache. */
    private static Map<Object, List<ResourceLocation>> index() {
        Map<Object, List<ResourceLocation>> cached = byType;
        if (cached != null) {
            return cached;
        }
        // Insertion order fixes the order in which fit visits slots and draws random numbers.
        Map<Object, List<ResourceLocation>> out = new LinkedHashMap<>();
        try {
            Object raw = allCommonAttachmentIndex.invoke(null);
            if (raw instanceof Set<?> set) {
                for (Object o : set) {
                    if (!(o instanceof Map.Entry<?, ?> e) || !(e.getKey() instanceof ResourceLocation id)) {
                        continue;
                    }
                    if (excluded(id)) {
                        continue;
                    }
                    ItemStack probe = buildAttachment(id);
                    if (probe == null || probe.m_41619_()) {
                        continue;
                    }
                    Object type = typeOf(probe);
                    // A NONE type has no slot, so those attachments are dropped; the cast relies
                    // on the type being an enum.
                    if (type == null || "NONE".equals(((Enum<?>) type).name())) {
                        continue;
                    }
                    out.computeIfAbsent(type, k -> new ArrayList<>()).add(id);
                }
            }
        } catch (Throwable ignored) {
            /* leave whatever was gathered */
        }
        for (List<ResourceLocation> l : out.values()) {
            l.sort(Comparator.comparing(ResourceLocation::toString)); // stable order, then seeded choice
        }
        byType = out;
        return out;
    }

    /** The gun's tacz type (e.g. "sniper", "pistol", "rifle"), or null when unknown. */
    static String typeOfGun(ResourceLocation gunId) {
        if (gunId == null) {
            return null;
        }
        try {
            Object opt = getCommonGunIndex.invoke(null, gunId);
            if (!(opt instanceof Optional<?> o) || o.isEmpty()) {
                return null;
            }
            Object type = gunIndexGetType.invoke(o.get());
            return type == null ? null : String.valueOf(type);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The subset of {@code candidates} whose attachment id path contains any configured sniper scope pattern
     * (case-insensitive). Empty when none match or the config is unreadable.
     */
    private static List<ItemStack> magnified(List<ItemStack> candidates) {
        List<String> patterns;
        try {
            patterns = new ArrayList<>();
            for (String p : VRConfig.COMMON.FIREARMS_SNIPER_SCOPES.get()) {
                // Blank entries are dropped, since an empty pattern would match every path.
                if (p != null && !p.isBlank()) {
                    patterns.add(p.trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        } catch (Throwable t) {
            return List.of();
        }
        if (patterns.isEmpty()) {
            return List.of();
        }
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack st : candidates) {
            ResourceLocation id = attachmentIdOf(st);
            if (id == null) {
                continue;
            }
            String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
            for (String p : patterns) {
                // Plain substring test on the path only: a pattern "scope" matches any path
                // containing it, in any namespace.
                if (path.contains(p)) {
                    out.add(st);
                    break;
                }
            }
        }
        return out;
    }

    private static ResourceLocation attachmentIdOf(ItemStack stack) {
        try {
            Object iAtt = getIAttachmentOrNull.invoke(null, stack);
            if (iAtt == null) {
                return null;
            }
            Object id = attachmentGetId.invoke(iAtt, stack);
            return id instanceof ResourceLocation rl ? rl : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Attachments never fitted: those whose id path contains {@link #HIGH_EXPLOSIVE}, in any namespace. */
    private static boolean excluded(ResourceLocation id) {
        // Applied while the table is built, so an excluded attachment is never a candidate for any
        // gun; lowercasing makes the match ignore case.
        return id.m_135815_().toLowerCase(java.util.Locale.ROOT).contains(HIGH_EXPLOSIVE);
    }

    private static Object typeOf(ItemStack attachment) {
        try {
            Object iAtt = getIAttachmentOrNull.invoke(null, attachment);
            if (iAtt == null) {
                return null;
            }
            return attachmentGetType.invoke(iAtt, attachment);
        } catch (Throwable t) {
            return null;
        }
    }

    private static ItemStack buildAttachment(ResourceLocation id) {
        try {
            Object b = builderCreate.invoke(null);
            b = builderSetId.invoke(b, id);
            Object stack = builderBuild.invoke(b);
            return stack instanceof ItemStack s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Drops the built table so the next fit rebuilds it. */
    static void clearCache() {
        // Only the table is dropped; the resolved tacz methods are kept, so init is never retried.
        byType = null;
    }
}
