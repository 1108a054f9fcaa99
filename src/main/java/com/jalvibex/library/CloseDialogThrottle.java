/*
 * Allows a capture only when the last dialog close falls within a time window and
 * secureViewManager.hasMatchingState(true) holds.
 */
package com.jalvibex.library;

public class CloseDialogThrottle implements CaptureCondition {
	@Override
	public boolean shouldRecord(SecureViewManager secureViewManager, ActivityStateProvider stateProvider, boolean hadKeyboard, boolean hadAnrActivity, long lastClickTimestamp) {
		long currentTimestamp = System.currentTimeMillis();
		// The window is 1500 ms if the keyboard was hidden in the last 2500 ms, else 1000 ms; a
		// close 1200 ms ago passes only with 1500.
		long THRESHOLD = secureViewManager.isKeyboardRecentlyHidden(currentTimestamp-2500) ? 1500 : 1000;

        // allow recording of close-dialog events within 1-2 seconds:
        if (currentTimestamp - AgentCore.getInstance().state.getLastCloseDialogTimestamp() < THRESHOLD) {
            if (secureViewManager.hasMatchingState(true)) {
                return true;
            }
        }

        return false;
	}

	@Override
	public boolean isDisabled() {
		return false;
	}
}
