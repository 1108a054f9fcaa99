/*
 * Decides, as a capture condition, whether to return true from focus and orientation, but only
 * while the video recorder uses V2 input mode; in any other mode it returns false at once. It
 * records the current app-window focus in the shared agent state, then compares the time since the
 * last focused timestamp with a fixed 150 ms delay. It never reports itself disabled.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.gui.ViewUtils;

public class FocusAwareRecordingGate implements CaptureCondition {
    @Override
    public boolean shouldRecord(
            SecureViewManager secureViewManager,
            ActivityStateProvider activityStateProvider,
            boolean usePendingFlag,
            boolean isSystemUI,
            long timestamp) {
        long focusDelayMs = 150;
        if (AgentCore.getInstance().getVideoRecorder().getInputMode() != InternalVideoMode.V2) {
            return false;
        }

        int orientation = DeviceInfoProvider.getInstance().getOrientation();
        boolean appWindowHasFocus = ViewUtils.hasAppWindowFocus(AppContextHolder.getApplication());

        // Written before the timing check, so the shared state holds this call's focus value
        // whichever result is returned.
        AgentCore.getInstance().state.setAppWindowHasFocus(appWindowHasFocus);
        long currentTime = System.currentTimeMillis();
        long timeSinceLastFocus = currentTime - AgentCore.getInstance().state.getLastAppWindowFocusedTimestamp();

        // Example: in orientation 1, with focus held, usePendingFlag false and the last focus 100
        // ms ago, 100 < 150 gives true, while 200 ms ago gives false; in orientation 1 without
        // focus the result is true whatever the timing.
        if (orientation == 1 &&
                (!appWindowHasFocus || (!usePendingFlag && timeSinceLastFocus < focusDelayMs))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }
}
