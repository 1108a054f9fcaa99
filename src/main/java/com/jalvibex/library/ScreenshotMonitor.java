package com.jalvibex.library;

import android.app.Activity;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Notices screenshots the user takes of the app's activities (Android 14+ screen capture
 * callbacks) and runs its callbacks while enabled.
 */
public final class ScreenshotMonitor {
    private static final ScreenshotMonitor instance = new ScreenshotMonitor();

    private final List<Runnable> callbacks = new ArrayList<>();
    private final HashMap<Activity, Activity.ScreenCaptureCallback> registered = new HashMap<>();
    private volatile boolean enabled;

    private ScreenshotMonitor() {
    }

    public static ScreenshotMonitor getInstance() {
        return instance;
    }

    public ScreenshotMonitor clearCallbacks() {
        synchronized (callbacks) {
            callbacks.clear();
        }
        return this;
    }

    public ScreenshotMonitor addCallback(Runnable callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        return this;
    }

    public ScreenshotMonitor setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public void registerActivity(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        synchronized (registered) {
            if (registered.containsKey(activity)) {
                return;
            }
            Activity.ScreenCaptureCallback callback = this::onScreenshotTaken;
            try {
                activity.registerScreenCaptureCallback(activity.getMainExecutor(), callback);
                registered.put(activity, callback);
            } catch (SecurityException e) {
                // Without the DETECT_SCREEN_CAPTURE permission no screenshot is noticed.
                DebugLogger.logWarning("ScreenshotMonitor", "Screenshot detection is not permitted: " + e.getMessage());
            }
        }
    }

    public void unregisterActivity(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        synchronized (registered) {
            Activity.ScreenCaptureCallback callback = registered.remove(activity);
            if (callback != null) {
                activity.unregisterScreenCaptureCallback(callback);
            }
        }
    }

    private void onScreenshotTaken() {
        if (!enabled) {
            return;
        }
        List<Runnable> toRun;
        synchronized (callbacks) {
            toRun = new ArrayList<>(callbacks);
        }
        for (Runnable callback : toRun) {
            callback.run();
        }
    }
}
