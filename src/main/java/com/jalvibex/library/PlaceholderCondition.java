package com.jalvibex.library;

/**
 * While a secure web view is on screen, or was within the last second, its secure elements may not
 * be placed yet: the frame is replaced by a placeholder instead of being encoded.
 */
public class PlaceholderCondition implements CaptureCondition {
    @Override
    public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider stateProvider, boolean initialFrame, boolean dimensionsChanged, long timestamp) {
        return secureViewManager.hasStaleEditView(System.currentTimeMillis() - 1000L);
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
