package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

final class a5_2 implements View.OnTouchListener {
    private static final String b = "a5";
    private final w4_2 a;

    /**
     * One w4_2 is created per listener for the given view and monitor.
     */
    public a5_2(View assignedController, s4_2 monitor) {
        this.a = new w4_2(assignedController, monitor);
    }

    @Override
    public boolean onTouch(View touchView, MotionEvent event) {
        try {
            this.a.a(new z4_2(event), touchView);
        } catch (Exception | OutOfMemoryError e) {
            e2_2.a(b, "Failed to register touch event.", e);
        }

        // Only observes the touch; the event is not consumed.
        return false;
    }
}
