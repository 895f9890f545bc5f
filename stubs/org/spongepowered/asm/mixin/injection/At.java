// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At: names an injection point (HEAD, TAIL, RETURN...).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An injection point inside the target method. */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    /** The injection point's kind, e.g. "HEAD", "TAIL", "RETURN". */
    String value();
}
