// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.ModifyVariable: the local/argument-modifier annotation.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Replaces a local variable or argument of the target method with the annotated method's result. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    /** Target method names (optionally with descriptors). */
    String[] method() default {};

    /** Injection point. */
    At at();

    /** Only consider the method's arguments, not other locals. */
    boolean argsOnly() default false;

    /** Which variable of the matching type (0-based), -1 for the only one. */
    int ordinal() default -1;

    /** Whether the target method names are remapped. */
    boolean remap() default true;
}
