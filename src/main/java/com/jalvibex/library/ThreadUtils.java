/*
 * Runs a Runnable either on the main thread or on the auxiliary handler thread from
 * HandlerProvider; a null action is ignored.
 */
package com.jalvibex.library;

import android.os.Handler;

public final class ThreadUtils {
    public static void runOnBackground(Runnable action) {
        runOn(action, HandlerProvider.getAuxHandler(), false);
    }

    public static void runOnMainThread(Runnable action) {
        runOn(action, HandlerProvider.getMainHandler(), false);
    }

    private static void runOn(Runnable action, Handler handler, boolean runEvenIfOnThread) {
        if (action == null)
            return;

        // Runs inline when the caller is already on the handler's thread, otherwise posts it;
        // runEvenIfOnThread forces a post, though both callers pass false.
        if (runEvenIfOnThread || handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(action);
        } else {
            action.run();
        }
    }
}
