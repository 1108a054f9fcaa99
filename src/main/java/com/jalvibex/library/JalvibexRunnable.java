/*
 * Wraps one deferred call in a Runnable, chosen by an integer type code, so the call can be handed
 * to anything that accepts a Runnable. The target and argument are stored as plain Objects and
 * cast in run() to whatever types the chosen case expects.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.CollectedDataDeletionEventListener;

public final class JalvibexRunnable implements Runnable {
    public final int type;

    public final Object target;
    public final Object argument;

    public JalvibexRunnable(int type, Object target, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Code 0 is an app-state event, 1 logs a throwable, 2 starts with an activity and 3 is a
        // data-deletion callback; any other value means an overlay notification. A mismatched
        // target or argument throws ClassCastException here, not in the constructor.
        switch (type) {
            case 0: {
                AppStateListener.handleEvent((AppStateListener) target, argument);
                break;
            }
            case 1: {
                JalvibexInternal.logThrowable((Throwable) target, (ExceptionLoggingOptions) argument);
                break;
            }
            case 2: {
                ((JalvibexInternal) target).startWithActivityLocked((Activity) argument);
                break;
            }
            case 3: {
                JalvibexInternal.dispatchDataDeleted((CollectedDataDeletionEventListener) target, (Boolean[]) argument);
                break;
            }
            default: {
                JalvibexInternal.notifyOverlayActivity((Activity) target, (TouchOverlayMonitor) argument);
            }
        }
    }
}
