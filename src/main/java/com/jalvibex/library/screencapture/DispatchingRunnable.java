package com.jalvibex.library.screencapture;

import android.content.Intent;

/**
 * Runs one of several actions chosen by actionId, casting payload to the type that action expects;
 * a mismatched payload type throws ClassCastException.
 */
public final class DispatchingRunnable implements Runnable {
    public final int actionId;
    public final Object payload;

    public DispatchingRunnable(Object payload, int actionId) {
        this.actionId = actionId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (actionId) {
            case 0:
                VideoSegmentUpdater.onScheduledTick((VideoSegmentUpdater) payload);
                return;
            case 1:
                SurfaceFrameCapture.Task.execute((SurfaceFrameCapture.Task)payload);
                return;
            case 2:
                ScreenCaptureSession.triggerSimulatedFrame((ScreenCaptureSession) payload);
                return;
            // Any id other than 0, 1 or 2 treats payload as an Intent permission result.
            default:
                ScreenCaptureRequestPermissionsActivity.handleResult((Intent)payload);
        }
    }
}
