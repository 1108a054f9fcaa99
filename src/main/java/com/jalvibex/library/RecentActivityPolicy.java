/*
 * Capture condition that asks to record while the secure view manager reports edit activity: an
 * active edit state within the last 150 ms or a recent edit state within the last 500 ms. The
 * remaining arguments are ignored, and isDisabled always returns false.
 */
package com.jalvibex.library;

public class RecentActivityPolicy implements CaptureCondition {

    @Override
    public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider activityStateProvider,
                                boolean anrReportingEnabled, boolean recordCrashesEnabled, long sessionStartedTimestamp) {
        long currentTime = System.currentTimeMillis();
        boolean hasActiveEditState = secureViewManager.hasActiveEditState(currentTime - 150L);
        boolean hasTouchRecentlyFlag = secureViewManager.hasRecentEditState(currentTime - 500L);

        return hasActiveEditState || hasTouchRecentlyFlag;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

}
