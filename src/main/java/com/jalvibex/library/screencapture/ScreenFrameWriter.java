/*
 * Base for frame writers in a screen capture session. It stores the listener, handler, video mode
 * and display, holds the owning session weakly, and tracks running, paused and finished flags.
 * Subclasses override the empty frame callbacks and the lifecycle methods. Running and paused are
 * independent, so isActive reflects only the pause state.
 */
package com.jalvibex.library.screencapture;

import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

abstract class ScreenFrameWriter {
    protected final CaptureListener controller;
    protected final Handler handler;
    /**
     * Held weakly so the writer does not keep its session alive; hasActiveOwner turns false once
     * the session is collected or stops running.
     */
    protected final WeakReference<ScreenCaptureSession> ownerRef;
    protected final InternalVideoMode videoMode;
    protected final Display display;

    /**
     * These are volatile so writes are visible across threads. No method here sets finished;
     * subclasses can write the protected field.
     */
    protected volatile boolean finished;
    protected volatile boolean running;
    protected volatile boolean paused;

    protected long startTimeMs = 0;

    public ScreenFrameWriter(final CaptureListener controller, final Handler handler, final ScreenCaptureSession owner, final InternalVideoMode videoMode, final Display display) {
        this.controller = controller;
        this.handler = handler;
        this.ownerRef = new WeakReference<>(owner);
        this.videoMode = videoMode;
        this.display = display;
    }

    public final boolean hasActiveOwner() {
        final ScreenCaptureSession owner = ownerRef.get();
        return owner != null && owner.isRunning();
    }

    public void onFrame(final long frameTimeMs, final int videoWidth, final int videoHeight, final long presentationTimeUs, final boolean updatePinnedFrame) {}

    public boolean start(final long timestampZeroMs) {
        // A second start while running keeps the first start time, and a timestampZeroMs of 0
        // stands for the current wall-clock time. The method returns true in both cases.
        if (!running) {
            startTimeMs = timestampZeroMs;
            if (startTimeMs == 0) {
                startTimeMs = System.currentTimeMillis();
            }
            running = true;
        }

        return true;
    }

    public void stop() {
        running = false;
    }
    public void stopAt(long timeStampMs, boolean scheduleVideoUpdate) {
        running = false;
    }

    public boolean isEnabled() {
        return true;
    }

    public void resume() {
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public final boolean isActive() {
        return !paused;
    }

    public void onFrameData(final ByteBuffer data, final int size, final int stride, final int actualWidth, final long presentationTimeUs) {

    }

    // At least one frame duration at the configured rate, or three times the time since the last frame.
    public static long computeFrameDelay(final Long lastFrameMs) {
        // Example: if this yields 40 ms and the last frame was 20 ms ago, the result is max(40,
        // 60) = 60; a null lastFrameMs returns 40.
        final long delayMs = FrameRate.getFrameDurationMs(AgentCore.getInstance().getVideoRecorder().getFrameRate(), 100L);
        if (lastFrameMs == null) {
            return delayMs;
        }

        return Math.max(
                delayMs,
                Math.round((System.currentTimeMillis() - lastFrameMs) * 3.0)
        );
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean isFinished() {
        return finished;
    }
}
