// Stand-in for Mixin's org.spongepowered.asm.service.MixinService: a service that reads class files from the classpath with ASM.
package org.spongepowered.asm.service;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Holds the active mixin service. */
public final class MixinService {
    private static final IMixinService SERVICE = () -> MixinService::readClass;

    private MixinService() {
    }

    /** The active service. */
    public static IMixinService getService() {
        return SERVICE;
    }

    // Reads the class file through the context class loader, as the launcher's service reads it from the game's class path.
    private static ClassNode readClass(String name) throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MixinService.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }
}
