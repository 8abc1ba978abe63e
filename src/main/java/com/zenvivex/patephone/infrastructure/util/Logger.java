/*
 * Offers debug, warning and error logging calls whose bodies are empty, so calling them has no
 * effect.
 */
package com.zenvivex.patephone.infrastructure.util;

/**
 * Logger for debug purposes.
 */
public final class Logger {

    public static void logDebug(Object origin, String what) {
    }

    public static void logWarning(Object origin, String what) {
    }

    public static void logError(Object origin, String what) {
    }

}
