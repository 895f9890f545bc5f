// Stand-in for Mojang's com.mojang.logging.LogUtils: gives the calling class's SLF4J logger.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging helpers. */
public final class LogUtils {
    private LogUtils() {
    }

    /** The SLF4J logger named after the class that calls this method. */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
