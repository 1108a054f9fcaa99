/*
 * Adapts an Android MotionEvent to MotionData. Pointer queries pass straight through to the event,
 * and the masked action is mapped to a TouchPhase.
 */
package com.jalvibex.library;

import android.view.MotionEvent;

final class TouchEventWrapper implements MotionData {
    private final MotionEvent event;

    public TouchEventWrapper(MotionEvent event) {
        this.event = event;
    }

    @Override
    public TouchPhase getPhase() {
        // Masking strips the pointer-index bits, so a second finger's ACTION_POINTER_DOWN still
        // matches. Hover, outside and any other actions give null, so callers must handle a null
        // phase.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return TouchPhase.Start;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                return TouchPhase.End;
            case MotionEvent.ACTION_MOVE:
                return TouchPhase.Move;
        }
        return null;
    }

    @Override
    public int getActionIndex() {
        // For pointer down and up actions, this is the index of the pointer that changed.
        return event.getActionIndex();
    }

    @Override
    public int getPointerCount() {
        return event.getPointerCount();
    }

    @Override
    public int getPointerId(int index) {
        return event.getPointerId(index);
    }

    @Override
    public int getToolType(int index) {
        return event.getToolType(index);
    }

    @Override
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex){
        return event.getY(pointerIndex);
    }

    @Override
    public float getPressure(int pointerIndex){
        return event.getPressure(pointerIndex);
    }

    @Override
    public float getToolMajor(int index) {
        return event.getToolMajor(index);
    }

    @Override
    public float getToolMinor(int index) {
        return event.getToolMinor(index);
    }

}
