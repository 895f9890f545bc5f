package com.example.villagerecruits.mixin;

import com.example.villagerecruits.structures.workers.VanillaToWorkerStructure;
import com.talhanation.workers.entities.workarea.BuildArea;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets BuildArea.setStructureNBT(CompoundTag) accept vanilla structure templates by converting
 * them to the worker structure format first. If conversion yields nothing or fails, the
 * original tag is passed through unchanged.
 */
@Mixin(value = BuildArea.class, remap = false)
public abstract class BuildAreaVanillaNbtMixin {

    /**
     * Rewrites the tag argument before setStructureNBT reads it, so the method body only ever sees
     * the converted form or the original.
     */
    @ModifyVariable(
            method = "setStructureNBT",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false)
    private CompoundTag village_recruits$acceptVanillaTemplate(CompoundTag tag) {
        // Catches Throwable, so even errors thrown during conversion fall back to the unconverted
        // tag instead of aborting setStructureNBT.
        try {
            CompoundTag converted = VanillaToWorkerStructure.convertSaved(tag, "vanilla_template");
            return converted != null ? converted : tag;
        } catch (Throwable ignored) {
            return tag;
        }
    }
}
