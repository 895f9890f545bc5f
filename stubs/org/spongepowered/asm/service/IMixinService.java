// Stand-in for Mixin's org.spongepowered.asm.service.IMixinService: the environment service (bytecode provider only).
package org.spongepowered.asm.service;

/** The mixin environment's service. */
public interface IMixinService {
    /** The provider of class bytecode. */
    IClassBytecodeProvider getBytecodeProvider();
}
