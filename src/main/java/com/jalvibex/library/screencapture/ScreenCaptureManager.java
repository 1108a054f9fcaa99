package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.DisplayStateListener;
import com.jalvibex.library.FrameSink;
import com.jalvibex.library.Logger;
import com.jalvibex.library.TaskExecutor;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.util.ViewTreeWalker;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton that keeps one capture session per display id and forwards
 * default-display state changes to the listener.
 */
public final class ScreenCaptureManager {
    private static final String TAG = "l";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile ScreenCaptureManager instance;

    private final Object lock = new Object();

    private DisplayStateListener listener;

    private final Handler handler;
    /**
     * Keyed by display id. The display listener changes it under lock, while most other methods
     * iterate it without that lock.
     */
    private final HashMap<Integer, ScreenCaptureSession> captureSources = new HashMap<>();

    /**
     * Count of running or visible sessions. It is raised and lowered by visibility callbacks and
     * recomputed from isRunning when displays are added or removed.
     */
    private int activeCount = 0;

    private ScreenCaptureSession primarySource;

    private ScreenCaptureManager() {
        handler = TaskExecutor.createHandler("BGS SC thread");

        initializeCaptureSources2();
    }

    public static ScreenCaptureManager getInstance() {
        if (instance == null) {
            synchronized (ScreenCaptureManager.class) {
                // Double check
                if (instance == null) {
                    instance = new ScreenCaptureManager();
                }
            }
        }
        return instance;
    }

    private void initializeCaptureSources2() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            Logger.logError(TAG, "Failed to obtain context in initializeCaptureSources()", true);
            return;
        }

        // Creates sessions for the displays found at construction; the session on the default
        // display becomes the primary source.
        for (Display display : ViewTreeWalker.getDisplays(context, true)) {
            ScreenCaptureSession controller = ScreenCaptureSession.create(captureCallback, display, handler);

            captureSources.put(display.getDisplayId(), controller);
            if (ViewTreeWalker.isDefaultDisplay(display)) {
                primarySource = controller;
            }
        }
    }

    public ScreenCaptureManager setListener(DisplayStateListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
        return this;
    }

    public HashMap<Integer, Bitmap> getLatestBitmaps() {
        HashMap<Integer, Bitmap> screenshots = new HashMap<>();
        for (ScreenCaptureSession controller : captureSources.values()) {
            Bitmap bitmap = controller.getLastFrame();
            if (bitmap != null) {
                screenshots.put(controller.getDisplayId(), bitmap);
            }
        }
        return screenshots;
    }

    public boolean isCapturing() {
        for (ScreenCaptureSession controller : captureSources.values()) {
            if (controller.isActive()) {
                return true;
            }
        }
        return false;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks(Activity activity) {
        Display display = ViewTreeWalker.getActivityDisplay(activity);
        if (display != null) {
            ScreenCaptureSession controller = captureSources.get(display.getDisplayId());
            if (controller != null) {
                return controller.getLifecycleCallbacks();
            }
        }
        return null;
    }

    public FrameSink getPrimaryCaptureSource() {
        return primarySource;
    }

    public void setSourcesPaused(boolean paused) {
        for (ScreenCaptureSession controller : captureSources.values()) {
            controller.setRemoveExistingFragments(paused);
        }
    }

    public void finishAllCaptures(boolean immediate) {
        long pts = System.currentTimeMillis();
        for (ScreenCaptureSession source : captureSources.values()) {
            source.stop(pts, immediate);
        }
    }

    public void applyVideoMode(InternalVideoMode type) {
        long pts = System.currentTimeMillis();

        PersistentCompositeVideoInfo videoInfo = AgentCore.getInstance().getCompositeVideoInfo();
        for (ScreenCaptureSession controller : captureSources.values()) {
            controller.prepare(videoInfo, type);
        }

        for (ScreenCaptureSession source : captureSources.values()) {
            if (!source.isRunning()) {
                // V2 is only used on the default display; other displays are switched to V3. The
                // reassigned type carries over to every later session in this loop.
                if (!ViewTreeWalker.isDefaultDisplayId(source.getDisplayId()) && (type == InternalVideoMode.V2)) {
                    type = InternalVideoMode.V3;
                }

                source.start(pts, videoInfo, type);
            }
        }
    }

    public void captureForIssue(IssueReportingRequest request, boolean immediate, Runnable onFinishCallback) {
        // The callback runs once, after every session has reported its flush. With no sessions,
        // nothing ever calls it.
        AtomicInteger completed = new AtomicInteger(captureSources.size());
        Runnable callback = () -> decrementAndRunIfZero(completed, onFinishCallback);
        for (ScreenCaptureSession controller : captureSources.values()) {
            controller.requestFlush(request, immediate, callback);
        }
    }

    private static void decrementAndRunIfZero(AtomicInteger completed, Runnable onFinishCallback) {
        // Only the call that brings the count to exactly zero runs the finish callback.
        if (completed.decrementAndGet() == 0) {
            if (onFinishCallback != null) {
                onFinishCallback.run();
            }
        }
    }

    public boolean hasActiveCapture() {
        if (captureSources.size() == 0) {
            return false;
        }

        return activeCount > 0;
    }

    private final DisplayStateListener captureCallback = new DisplayStateListener() {
        @Override
        public void onDisplayStateChanged(Display display, boolean available) {
            if (listener != null && ViewTreeWalker.isDefaultDisplay(display)) {
                listener.onDisplayStateChanged(display, available);
            }
        }

        @Override
        public void onDisplayVisibilityChanged(Display display, boolean visible) {
            activeCount += visible ? 1 : -1;
        }
    };

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            synchronized (lock) {
                if (!captureSources.containsKey(displayId)) {
                    Context context = AppContextHolder.getContext();
                    if (context != null) {
                        Display display = ViewTreeWalker.findDisplay(context, displayId);
                        // The capture library's own display is skipped, so it never records
                        // itself.
                        if (display != null && !"bgsscrncptr".equals(display.getName())) {
                            ScreenCaptureSession session = ScreenCaptureSession.create(captureCallback, display, handler);
                            captureSources.put(displayId, session);
                        }
                    } else {
                        Logger.logError(TAG, "Failed to obtain context in onDisplayAdded()", true);
                    }
                }
                updateActiveCount();
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            synchronized (lock) {
                if (captureSources.containsKey(displayId)) {
                    ScreenCaptureSession source = captureSources.get(displayId);
                    if (source != null) {
                        // The session is stopped immediately before it is dropped from the map.
                        source.stop(System.currentTimeMillis(), true);
                    }
                    captureSources.remove(displayId);
                }
                updateActiveCount();
            }
        }

        @Override
        public void onDisplayChanged(int i) {
            // Intentionally empty.
        }
    };

    private void updateActiveCount() {
        activeCount = 0;
        for (ScreenCaptureSession controller : captureSources.values()) {
            activeCount += controller.isRunning() ? 1 : 0;
        }
    }
}
