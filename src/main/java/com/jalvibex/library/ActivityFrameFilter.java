/*
 * Counts how many of four listed screens (permission request, send, screenshot editing, feedback)
 * are currently started, using the activity start and stop callbacks. shouldRecord returns true,
 * with a "skip frame" debug log, while that count is non-zero, and ignores all of its other
 * arguments.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.screencapture.ScreenCaptureRequestPermissionsActivity;
import com.jalvibex.library.send.SendBundleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityFrameFilter extends AbstractLifecycleCallbacks implements CaptureCondition {
    private static final String TAG = "v0";

    /**
     * Matched by exact runtime class name, so a subclass of a listed activity is not counted.
     */
    private static final List<String> excludedActivities = new ArrayList<>(
            Arrays.asList(
                    ScreenCaptureRequestPermissionsActivity.class.getName(),
                    SendBundleActivity.class.getName(),
                    EditScreenshotActivity.class.getName(),
                    FeedbackActivity.class.getName()));

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, only for listed activities.
     * Two listed screens started and one stopped leaves 1, so frames are still reported.
     */
    private int activeCount = 0;

    @Override
    public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider activityStateProvider, boolean equalsToLastFrame, boolean inBackground, long frameTimestamp) {
        boolean activeFlag = isActive();

        if (activeFlag)
            DebugLogger.logDebug(TAG, "skip frame");

        return activeFlag;
    }

    @Override
    public boolean isDisabled() {
        return true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isExcludedActivity(activity)) {
            ++activeCount;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isExcludedActivity(activity)) {
            --activeCount;
        }
    }

    private boolean isExcludedActivity(Activity activity) {
        // A null activity is never counted, so it cannot change the balance.
        if (activity == null)
            return false;
        String activityName = activity.getClass().getName();
        return excludedActivities.contains(activityName);
    }

    private boolean isActive() {
        return activeCount != 0;
    }
}
