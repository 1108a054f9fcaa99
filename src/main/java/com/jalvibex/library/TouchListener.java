/*
 * Touch listener that feeds a TouchTracker with down events and synthesised up events without ever
 * consuming the touch.
 */
package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

/**
 * Registers every touch-down event and, 100 ms later, a synthetic matching
 * up event built from a copy of it.
 */
final class TouchListener implements View.OnTouchListener {

    private static final String TAG = "t4";

    private final TouchTracker touchDispatcher;

    public TouchListener(View view, TouchOverlayMonitor touchMonitor) {
        touchDispatcher = new TouchTracker(view, touchMonitor);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        try {
            int maskedAction = event.getActionMasked();
            if (maskedAction == MotionEvent.ACTION_DOWN) {
                touchDispatcher.onTouchEvent(new TouchEventWrapper(event), v);
                // A copy is taken because the framework may recycle the original event after
                // onTouch returns, while the delayed task still needs it.
                final MotionEvent copy = MotionEvent.obtain(event);
                // Keeps the down event's pointer index in the pointer-index bits, so for index 1
                // the action becomes ACTION_UP | (1 << ACTION_POINTER_INDEX_SHIFT).
                final int actionUp = MotionEvent.ACTION_UP | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                copy.setAction(actionUp);
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            touchDispatcher.onTouchEvent(new TouchEventWrapper(copy), v);
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.error(TAG, "Failed to register touch event.", e);
                        }
                    }

                }, 100);
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "Failed to register touch event.", e);
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
