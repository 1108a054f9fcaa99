/*
 * Background step of a delayed save: passes the scheduled request to SendBundleManager with delay
 * 0 and logs any exception or out-of-memory error instead of rethrowing it.
 */
package com.jalvibex.library;

class SaveRequestRunnable implements Runnable {

    final ScheduledSaveRequest scheduled;

    public SaveRequestRunnable(ScheduledSaveRequest scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public void run() {
        try {
            SendBundleManager.sendBundleWithDelay(scheduled.manager, scheduled.request, 0);
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(SendBundleManager.getTag(), "Failed to start SaveIssueReportingRequestToFilesTask.", e);
        }
    }
}
