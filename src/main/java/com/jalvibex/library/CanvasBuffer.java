package com.jalvibex.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Subclasses provide the canvas and bitmap for a width × height drawing area and release them in
 * reset.
 */
abstract class CanvasBuffer {
    protected int width;
    protected int height;

    public CanvasBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract Canvas beginRecording2();
    public abstract Bitmap getBitmap();
    public abstract void reset();
}
