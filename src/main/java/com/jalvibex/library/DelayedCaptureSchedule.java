package com.jalvibex.library;

/**
 * Skips frames while a secure view may have been dismissed within the last 500 ms, the
 * counterpart of ThrottledFlushPolicy for views that are going away.
 */
public class DelayedCaptureSchedule implements CaptureCondition {
    @Override
    public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider stateProvider, boolean initialFrame, boolean dimensionsChanged, long timestamp) {
        return secureViewManager.hasStateBefore(System.currentTimeMillis() - 500L);
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
