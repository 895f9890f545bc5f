// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinInfo: describes one mixin being applied.
package org.spongepowered.asm.mixin.extensibility;

/** Information about a mixin class being applied. */
public interface IMixinInfo {
    /** The mixin's fully qualified class name. */
    String getClassName();
}
