/*
 * Holds a manager and a request until a scheduled executor fires it, then moves the work to a
 * background thread through SaveRequestRunnable, which reads both fields.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueReportingRequest;

class ScheduledSaveRequest implements Runnable {

    final SendBundleManager manager;
    final IssueReportingRequest request;

    public ScheduledSaveRequest(SendBundleManager manager, IssueReportingRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public void run() {
        TaskExecutor.runInBackground(new SaveRequestRunnable(this));
    }
}
