package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

/**
 * Records the touches of a popup window, whose content gets no overlay view.
 */
final class PopupTouchInterceptor implements View.OnTouchListener {
    private static final String TAG = "PopupTouchInterceptor";

    private final TouchTracker touchTracker;

    public PopupTouchInterceptor(View popupContent, TouchOverlayMonitor touchMonitor) {
        touchTracker = new TouchTracker(popupContent, touchMonitor);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            touchTracker.onTouchEvent(new TouchEventWrapper(event), v);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to register popup touch event.", e);
        }
        // The popup still handles the touch.
        return false;
    }
}
