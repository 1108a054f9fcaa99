/*
 * Runnable that forwards a trigger type, message, activity and request to JalvibexInternal: kind 0
 * posts the report trigger internally, and any other kind starts the send-bundle activity with the
 * same arguments. The task keeps a strong reference to the activity for as long as the task object
 * lives.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.data.ReportingTriggerType;

public final class ReportingTriggerTask implements Runnable {
    // selects which JalvibexInternal action is run
    public final int kind;
    public final JalvibexInternal internal;
    public final ReportingTriggerType triggerType;
    public final String message;
    public final Activity activity;
    public final IssueReportingRequest request;

    public ReportingTriggerTask(JalvibexInternal internal, ReportingTriggerType triggerType, String message, Activity activity,
            IssueReportingRequest request, int kind) {
        this.kind = kind;
        this.internal = internal;
        this.triggerType = triggerType;
        this.message = message;
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.internal.postReportTriggerInternal(this.triggerType, this.message, this.activity, this.request);
                return;
            default:
                this.internal.startSendBundleActivity(this.triggerType, this.message, this.activity, this.request);
                return;
        }
    }
}
