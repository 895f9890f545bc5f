// Stand-in for Mixin's org.spongepowered.asm.mixin.Mixin: the annotation with the attributes the mixins use.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a mixin into the given target classes. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Mixin {
    /** Target classes. */
    Class<?>[] value() default {};

    /** Target classes named by string (for classes not on the compile path). */
    String[] targets() default {};

    /** Whether the targets' members are remapped by the obfuscation mappings. */
    boolean remap() default true;
}
