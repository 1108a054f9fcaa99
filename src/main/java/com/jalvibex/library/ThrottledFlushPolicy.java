package com.jalvibex.library;

public class ThrottledFlushPolicy implements CaptureCondition {
    @Override
    public boolean shouldRecord(SecureViewManager manager, ActivityStateProvider activityState, boolean collectAll, boolean useTextureCapture, long touchWindowMs) {
        // Record only if the manager reports state within the last 500 ms
        return manager.hasStateSince(System.currentTimeMillis() - 500);
    }
    @Override
    public boolean isDisabled() { return false; }
}
