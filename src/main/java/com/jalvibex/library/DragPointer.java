/*
 * Adapts a DragEvent to the MotionData interface as a single pointer at index 0, at the drag's
 * current x and y. A drag start becomes Start, a location update Move and a drop End; every other
 * drag action is Unknown. The tool type comes from the previous MotionData when one is given, and
 * pressure and tool sizes are always zero.
 */
package com.jalvibex.library;

import android.view.DragEvent;

final class DragPointer implements MotionData{

    private final float x, y;
    private final MotionData.TouchPhase action;
    private final int toolType;

    public DragPointer(DragEvent ev, MotionData lastEvent){
        x = ev.getX();
        y = ev.getY();
        // Only three drag actions have a matching phase; ended, entered and exited drags all fall
        // to Unknown.
        int action = ev.getAction();
        if(action == DragEvent.ACTION_DRAG_STARTED){
            this.action = TouchPhase.Start;
        }
        else if(action == DragEvent.ACTION_DRAG_LOCATION){
            this.action = TouchPhase.Move;
        }
        else if(action == DragEvent.ACTION_DROP){
            this.action = TouchPhase.End;
        }
        else{
            this.action = TouchPhase.Unknown;
        }

        if(lastEvent != null){
            // Takes the previous event's tool type for pointer 0 and returns it from getToolType.
            this.toolType = lastEvent.getToolType(0);
        }
        else{
            // With no previous event the tool type is 0.
            this.toolType = 0;
        }
    }


    @Override
    public float getPressure(int pointerIndex) {
        return 0.0f;
    }

    /**
     * The index is ignored, as in the other getters, because there is only one pointer.
     */
    @Override
    public float getX(int pointerIndex) {
        return x;
    }

    @Override
    public int getActionIndex() {
        return 0;
    }


    @Override
    public float getY(int pointerIndex) {
        return y;
    }

    @Override
    public int getToolType(int pointerIndex) {
        return toolType;
    }

    @Override
    public int getPointerCount() {
        return 1;
    }

    @Override
    public TouchPhase getPhase() {
        return action;
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return 0;
    }

    @Override
    public float getToolMajor(int pointerIndex) {
        return 0.0f;
    }

    @Override
    public float getToolMinor(int pointerIndex) {
        return 0.0f;
    }
}
