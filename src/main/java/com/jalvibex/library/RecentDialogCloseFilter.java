package com.jalvibex.library;

public class RecentDialogCloseFilter implements CaptureCondition {
    @Override
    public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider activeActivityProvider, boolean recordPartially, boolean isAnyViewVisible, long durationToSelectionMs) {
        // a dialog was closed within the last second while other dialogs remain open
        if (System.currentTimeMillis() - AgentCore.getInstance().state.getCloseNotOnlyDialogTimestamp() < 1000) {
            return secureViewManager.hasNonHiddenViews();
        }
        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
