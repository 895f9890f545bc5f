// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Inject: the callback-injector annotation.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Injects a call to the annotated method at the given points of the target methods. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    /** Target method names (optionally with descriptors). */
    String[] method() default {};

    /** Injection points. */
    At[] at();

    /** Whether the callback may cancel the target method. */
    boolean cancellable() default false;

    /** Whether the target method names are remapped. */
    boolean remap() default true;
}
