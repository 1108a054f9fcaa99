package com.jalvibex.library;

import java.nio.ByteBuffer;

/**
 * A frame's pixels with the row and pixel strides needed to read them.
 */
public class FrameBufferInfo {
    public final ByteBuffer buffer;
    public final int rowStride;
    public final int pixelStride;

    public FrameBufferInfo(ByteBuffer buffer, int rowStride, int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public FrameBufferInfo(ByteBuffer buffer, PlaneStrides strides) {
        this(buffer, strides.getRowStride(), strides.getPixelStride());
    }
}
