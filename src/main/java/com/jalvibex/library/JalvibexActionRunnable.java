package com.jalvibex.library;

import com.jalvibex.library.data.CollectedDataDeletionEventListener;
import com.jalvibex.library.data.IssueReportingRequest;

/**
 * Runs one of several JalvibexInternal actions chosen by an int code. The target is cast to the type
 * that code expects.
 */
public final class JalvibexActionRunnable implements Runnable {
    public final int action;
    public final Object target;

    public JalvibexActionRunnable(Object obj, int i) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                JalvibexInternal.reportScreenshotTaken((JalvibexInternal) target);
                return;
            case 1:
                JalvibexInternal.deleteCollectedDataNow((CollectedDataDeletionEventListener) target);
                return;
            case 2:
                JalvibexInternal.notifyRecordingStoppedInternal((Runnable) target);
                return;
            // Any code other than 0–2 is treated as an open request.
            default:
                JalvibexInternal.openRequestDirect((IssueReportingRequest) target);
                return;
        }
    }
}
