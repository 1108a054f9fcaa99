package com.jalvibex.library;

/**
 * One touch sample with its pointers, by pointer index.
 */
public interface MotionData {
    enum TouchPhase {
        Start,
        Move,
        End,
        Unknown
    }

    TouchPhase getPhase();

    int getActionIndex();

    int getPointerCount();

    int getPointerId(int pointerIndex);

    int getToolType(int pointerIndex);

    float getPressure(int pointerIndex);

    float getX(int pointerIndex);

    float getY(int pointerIndex);

    float getToolMajor(int pointerIndex);

    float getToolMinor(int pointerIndex);
}
