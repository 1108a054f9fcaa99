package com.jalvibex.library.crashes;

/**
 * Thrown to report an application-not-responding state; it carries the main thread's stack at
 * that time.
 */
public class AnrError extends Error {
    public AnrError(StackTraceElement[] mainThreadStack) {
        super("Application Not Responding");
        setStackTrace(mainThreadStack);
    }
}
