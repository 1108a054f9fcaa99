package com.jalvibex.library.screencapture;

import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.data.InternalVideoMode;

final class CaptureSourceFactory {
    /**
     * Maps each video mode to its capture source; a mode not listed here returns null, so callers
     * must handle null.
     */
    public static ScreenFrameWriter createCaptureSource(InternalVideoMode type, CaptureListener controller, Handler frameHandler, ScreenCaptureSession manager, Display display) {
        switch (type) {
            case V2:
                return new SurfaceFrameCapture(controller, frameHandler, manager, type, display);

            case V3:
                return new PixelCopyCapturer(controller, frameHandler, manager, type, display);

            case V1:
                return new ViewFrameCapture(controller, frameHandler, manager, type, display);

            case V4:
                return new DirectBufferCapture(controller, frameHandler, manager, type, display);

            case UnityOpenGl:
                return new UnityGlCapture(controller, frameHandler, manager, type, display);
        }
        return null;
    }
}
