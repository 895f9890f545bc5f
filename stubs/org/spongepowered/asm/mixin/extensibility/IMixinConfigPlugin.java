// Stand-in for Mixin's org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin: the config plugin callbacks.
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/** A mixin config's companion plugin, asked which mixins apply. */
public interface IMixinConfigPlugin {
    /** Called when the config is loaded. */
    void onLoad(String mixinPackage);

    /** The refmap to use, or null for the config's own. */
    String getRefMapperConfig();

    /** Whether the given mixin should be applied to the given target. */
    boolean shouldApplyMixin(String targetClassName, String mixinClassName);

    /** Told this config's targets and the other configs' targets. */
    void acceptTargets(Set<String> myTargets, Set<String> otherTargets);

    /** Extra mixin class names to apply, or null. */
    List<String> getMixins();

    /** Called before a mixin is applied. */
    void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);

    /** Called after a mixin is applied. */
    void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo);
}
