/*
 * Declares a sink for captured frames: sample metadata, raw buffers with stride, a recording flag
 * and stop.
 */
package com.jalvibex.library;

import java.nio.ByteBuffer;

public interface FrameSink {
    boolean isRecording();

    void writeSample(long startTime, int width, int height, long size, boolean isCrpped);

    void writeBuffer(ByteBuffer frame, int width, int height, int stride, long size);

    void stop();
}
