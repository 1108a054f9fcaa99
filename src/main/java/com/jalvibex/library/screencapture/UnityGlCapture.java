package com.jalvibex.library.screencapture;

import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.data.InternalVideoMode;

/**
 * Capture source for games that render with OpenGL through the Unity engine: the engine hands its
 * frames to the session itself, so this source only keeps the running state.
 */
final class UnityGlCapture extends ScreenFrameWriter {
    public UnityGlCapture(CaptureListener controller, Handler handler, ScreenCaptureSession owner, InternalVideoMode videoMode, Display display) {
        super(controller, handler, owner, videoMode, display);
    }
}
