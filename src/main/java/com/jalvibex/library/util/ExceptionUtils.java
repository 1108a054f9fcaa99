package com.jalvibex.library.util;

import com.jalvibex.library.data.CrashInfo;

/**
 * Looks for an exception type in a throwable's cause chain, or in a reported exception's text.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static boolean isOutOfMemoryError(Throwable throwable) {
        return hasSpecificException(throwable, OutOfMemoryError.class);
    }

    public static boolean isOutOfMemoryError(CrashInfo.ExceptionInfo exceptionInfo) {
        return hasSpecificException(exceptionInfo, OutOfMemoryError.class);
    }

    public static boolean hasSpecificException(Throwable throwable, Class<? extends Throwable> type) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the exception is of the type or its stack trace names the type as a cause.
     */
    public static boolean hasSpecificException(CrashInfo.ExceptionInfo exceptionInfo, Class<? extends Throwable> type) {
        if (exceptionInfo == null) {
            return false;
        }
        String name = type.getName();
        if (name.equals(exceptionInfo.name)) {
            return true;
        }
        return exceptionInfo.stackTrace != null && exceptionInfo.stackTrace.contains("Caused by: " + name);
    }
}
