package com.example.villagerecruits.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Mixin plugin. Gates WariumAsyncTargetShimMixin: it is applied only when one of the
 * async-target overwriter mods is loaded and Recruits' AbstractRecruitEntity does not
 * already declare searchForTargetsAsync(ServerLevel). All other mixins always apply.
 */
public class VRMixinPlugin implements IMixinConfigPlugin {
    /**
     * Compared with the full dotted mixin class name. Renaming or moving the shim class requires
     * updating this string.
     */
    private static final String SHIM =
            "com.example.villagerecruits.mixin.WariumAsyncTargetShimMixin";
    /**
     * Uses the slash-separated internal name that the bytecode provider expects, unlike the dotted
     * mixin name.
     */
    private static final String RECRUITS_TARGET =
            "com/talhanation/recruits/entities/AbstractRecruitEntity";
    private static final String ASYNC_METHOD = "searchForTargetsAsync";
    /**
     * Must match exactly. An overload with other parameters or another return type does not count
     * as already present.
     */
    private static final String ASYNC_DESC = "(Lnet/minecraft/server/level/ServerLevel;)V";

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!SHIM.equals(mixinClassName)) return true; // not our gated shim
        if (!needsAsyncShim()) return false;   // no overwriter mod loaded → never apply
        if (recruitsAlreadyHasAsync()) return false; // Recruits already has the method → don't double-shim
        return true;
    }

    // Mod ids whose presence requires the async-target shim.
    private static final String[] ASYNC_OVERWRITERS = {"recruitswr", "recruitstacz"};

    /** True iff one of the async-target overwriter mods is loaded. Any failure → false. */
    private boolean needsAsyncShim() {
        try {
            LoadingModList lml = LoadingModList.get();
            if (lml == null) return false;
            for (String id : ASYNC_OVERWRITERS) {
                // One loaded mod from the list is enough to require the shim.
                if (lml.getModFileById(id) != null) return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    /** True iff the Recruits class already declares searchForTargetsAsync(ServerLevel). Any failure → false. */
    private boolean recruitsAlreadyHasAsync() {
        try {
            // Reads the target's bytecode as a tree rather than loading the class. A lookup
            // failure returns false, which lets the shim apply.
            ClassNode cn = MixinService.getService()
                    .getBytecodeProvider().getClassNode(RECRUITS_TARGET);
            if (cn == null || cn.methods == null) return false;
            for (MethodNode m : cn.methods) {
                if (ASYNC_METHOD.equals(m.name) && ASYNC_DESC.equals(m.desc)) return true;
            }
            return false;
        } catch (Throwable t) { return false; }
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
                                   String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
                                    String mixinClassName, IMixinInfo mixinInfo) {}
}
