/*
 * Logging entry points with empty bodies, so every call records nothing and returns.
 */
package de.quatanor.funnyjokes.legacy.util;

public final class LegacyLog {
    private LegacyLog() {
    }

    public static void w(String tag, String message, Throwable error) {
    }

    public static void e(String tag, String message, Throwable error) {
    }
}
