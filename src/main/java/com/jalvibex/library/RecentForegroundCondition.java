/*
 * Allows recording only within one second after the app last came to the foreground, and only
 * while a secure view is visible; it is never disabled.
 */
package com.jalvibex.library;

public class RecentForegroundCondition implements CaptureCondition {
    @Override
    public boolean shouldRecord(SecureViewManager viewsManager, ActivityStateProvider stateProvider, boolean hasVisibleActivity, boolean extraFlag, long timestamp) {
        // Ignores the passed timestamp and flags, and reads the wall clock instead.
        return System.currentTimeMillis() - AgentCore.getInstance().state.getLastAppGoToForegroundTimestamp() < 1000 && viewsManager.hasVisibleSecureView();
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
