package com.jalvibex.library;

/**
 * One touch sample with its pointers, by pointer index. The readers take the force from getX, the
 * x position from getY, the y position from getPressure, the major radius from getSize and the
 * minor radius from getTouchMajor.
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

    float getX(int pointerIndex);

    float getY(int pointerIndex);

    float getPressure(int pointerIndex);

    float getSize(int pointerIndex);

    float getTouchMajor(int pointerIndex);
}
