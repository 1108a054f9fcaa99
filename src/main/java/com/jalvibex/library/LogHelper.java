package com.jalvibex.library;

/**
 * Logging helper that joins a message with the value it is about.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static final class Log2 {
        private Log2() {
        }

        /** Appends the value to the message and logs it as an error with the cause. */
        public static void w(Object value, StringBuilder message, String tag, Throwable e) {
            message.append(value);
            DebugLogger.logError(tag, message.toString(), e);
        }
    }
}
