/*
 * Touch listener that wraps each event in a TouchEventWrapper and forwards it to a TouchTracker
 * built from the controller view and the monitor.
 */
package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

final class a5_2 implements View.OnTouchListener {
    private static final String b = "a5";
    private final TouchTracker a;

    public a5_2(View assignedController, TouchOverlayMonitor monitor) {
        this.a = new TouchTracker(assignedController, monitor);
    }

    @Override
    public boolean onTouch(View touchView, MotionEvent event) {
        try {
            this.a.onTouchEvent(new TouchEventWrapper(event), touchView);
        } catch (Exception | OutOfMemoryError e) {
            DebugLogger.logError(b, "Failed to register touch event.", e);
        }

        // Only observes the touch; the event is not consumed.
        return false;
    }
}
