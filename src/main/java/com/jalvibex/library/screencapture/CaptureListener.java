package com.jalvibex.library.screencapture;

import android.view.Display;

import com.jalvibex.library.FrameContext;
import com.jalvibex.library.PlaneStrides;
import com.jalvibex.library.SessionException;
import com.jalvibex.library.util.ViewTreeWalker;

import java.io.IOException;
import java.nio.ByteBuffer;

interface CaptureListener {
    /**
     * Receives a converted frame with its stride layout, the queue to use, timestamp, orientation
     * and view filter for the given display.
     */
    void onFrameReady(ByteBuffer buffer, PlaneStrides layout, FrameContext frameQueue, long timestamp, boolean skipFrame, int orientation, ViewTreeWalker.ViewFilter filter, Display display) throws IOException, SessionException;

    void onDisplayAvailable(Display display, boolean close);

    void onDisplayUnavailable(Display display, boolean lazy);
}
