/*
 * Hands out two shared Handlers: one bound to the main looper, built when the class loads, and an
 * auxiliary one built lazily by TaskExecutor.
 */
package com.jalvibex.library;

import android.os.Handler;
import android.os.Looper;

public final class HandlerProvider {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler auxHandler = null;

    public static Handler getAuxHandler() {
        // Created on the first request and reused by every later call.
        if (auxHandler == null) {
            auxHandler = TaskExecutor.createHandler("JalvibexAuxThread");
        }
        return auxHandler;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
