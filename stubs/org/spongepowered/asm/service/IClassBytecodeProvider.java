// Stand-in for Mixin's org.spongepowered.asm.service.IClassBytecodeProvider: gives a class's bytecode as an ASM tree.
package org.spongepowered.asm.service;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;

/** Provides class bytecode as ASM class nodes. */
public interface IClassBytecodeProvider {
    /**
     * Reads the named class.
     *
     * @param name internal or dotted class name
     */
    ClassNode getClassNode(String name) throws ClassNotFoundException, IOException;
}
