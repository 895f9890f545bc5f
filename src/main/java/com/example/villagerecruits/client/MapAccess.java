package com.example.villagerecruits.client;

import com.talhanation.recruits.client.gui.worldmap.WorldMapScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Reads the Recruits world map's view (its pan offsets and zoom scale) by reflection, so markers
 * can be placed on it: screen x = offsetX + blockX * scale, screen y = offsetZ + blockZ * scale.
 * When a field cannot be read the view falls back to the map's default: scale 1, centred on the
 * local player.
 */
@OnlyIn(Dist.CLIENT)
final class MapAccess {

    private MapAccess() {}

    /** Pixels per block of the map's current zoom. */
    static double scale() {
        // The open map, when there is one; a static zoom field is read either way.
        WorldMapScreen open = Minecraft.m_91087_().f_91080_ instanceof WorldMapScreen m ? m : null;
        double s = readDouble(open, "scale", 1.0);
        return s > 0 ? s : 1.0;
    }

    /** Screen x of block x = 0. */
    static double offsetX(WorldMapScreen map) {
        return readDouble(map, "offsetX", map.f_96543_ / 2.0 - playerX() * scale());
    }

    /** Screen y of block z = 0. */
    static double offsetZ(WorldMapScreen map) {
        return readDouble(map, "offsetZ", map.f_96544_ / 2.0 - playerZ() * scale());
    }

    private static double playerX() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? 0.0 : p.m_20185_();
    }

    private static double playerZ() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? 0.0 : p.m_20189_();
    }

    /**
     * A numeric field of the map by name, searching superclasses; only a static one when
     * {@code map} is null. The fallback when absent or unreadable.
     */
    private static double readDouble(WorldMapScreen map, String name, double fallback) {
        Class<?> c = WorldMapScreen.class;
        if (map != null) c = map.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                boolean isStatic = Modifier.isStatic(f.getModifiers());
                if (!isStatic && map == null) return fallback;
                f.setAccessible(true);
                Object v = f.get(isStatic ? null : map);
                return v instanceof Number n ? n.doubleValue() : fallback;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return fallback;
            }
        }
        return fallback;
    }
}
