package com.jalvibex.library.data;

/**
 * Timestamps of window events that the capture rules consult (dialogs closed, app brought to
 * the foreground, window focus).
 */
public class JalvibexState {
    private volatile long lastCloseDialogTimestamp;
    private volatile long closeNotOnlyDialogTimestamp;
    private volatile long lastAppGoToForegroundTimestamp;
    private volatile long lastAppWindowFocusedTimestamp;
    private volatile boolean appWindowHasFocus;
    private volatile NotOnlyDialogClosedListener notOnlyDialogClosedListener;

    public long getLastCloseDialogTimestamp() {
        return lastCloseDialogTimestamp;
    }

    public void updateCloseDialogTimestamp() {
        lastCloseDialogTimestamp = System.currentTimeMillis();
    }

    public long getCloseNotOnlyDialogTimestamp() {
        return closeNotOnlyDialogTimestamp;
    }

    public void updateCloseNotOnlyDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();
        NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    public long getLastAppGoToForegroundTimestamp() {
        return lastAppGoToForegroundTimestamp;
    }

    public void setLastAppGoToForegroundTimestamp(long timestamp) {
        lastAppGoToForegroundTimestamp = timestamp;
    }

    public long getLastAppWindowFocusedTimestamp() {
        return lastAppWindowFocusedTimestamp;
    }

    /**
     * Records the time focus was gained; losing focus keeps the last gain time.
     */
    public void setAppWindowHasFocus(boolean hasFocus) {
        if (hasFocus && !appWindowHasFocus) {
            lastAppWindowFocusedTimestamp = System.currentTimeMillis();
        }
        appWindowHasFocus = hasFocus;
    }

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }
}
