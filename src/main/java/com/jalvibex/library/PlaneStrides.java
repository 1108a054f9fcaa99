/*
 * Holds the row and pixel strides of one image plane, taken from an android.media.Image.Plane or
 * given directly.
 */
package com.jalvibex.library;

import android.media.Image;

public class PlaneStrides {
    private final int rowStride;
    private final int pixelStride;

    public PlaneStrides(Image.Plane plane) {
        rowStride = plane.getRowStride();
        pixelStride = plane.getPixelStride();
    }

    public PlaneStrides(int rowStride, int pixelStride) {
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public int getPixelStride() {
        return pixelStride;
    }

    public int getRowStride() {
        return rowStride;
    }
}
