/*
 * Declares one callback that receives a pointer's new x and y coordinates.
 */
package com.jalvibex.library;

public interface PointerListener
{
    void onPointerMoved(float x, float y);
}
