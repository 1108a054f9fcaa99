/*
 * Runnable that carries the arguments of one crash report and forwards them unchanged to
 * JalvibexInternal when run, so the thread that executes it does the reporting. mode selects which
 * call is made.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.CrashInfo;

import java.util.ArrayList;

public final class ExceptionReportTask implements Runnable {
    public final int mode;

    public final Throwable throwable;
    public final CrashInfo.ExceptionInfo exceptionInfo;
    public final boolean captureScreen;
    public final boolean uploadNow;
    /**
     * Raw list passed through as given; its element type is not checked here.
     */
    public final ArrayList attachments;
    public final ExceptionLoggingOptions options;

    public ExceptionReportTask(Throwable throwable, CrashInfo.ExceptionInfo exceptionInfo, boolean captureScreen, boolean uploadNow, ArrayList attachments, ExceptionLoggingOptions options, int mode) {
        this.mode = mode;
        this.throwable = throwable;
        this.exceptionInfo = exceptionInfo;
        this.captureScreen = captureScreen;
        this.uploadNow = uploadNow;
        this.attachments = attachments;
        this.options = options;
    }

    @Override
    public final void run() {
        // Mode 0 schedules the report through scheduleCrashReport; every other value, for example
        // 1, goes to logCrashReport.
        switch (mode) {
            case 0: {
                JalvibexInternal.scheduleCrashReport(this.throwable, this.exceptionInfo, this.captureScreen, this.uploadNow, this.attachments, this.options);
                return;
            }
            default: {
                JalvibexInternal.logCrashReport(this.throwable, this.exceptionInfo, this.captureScreen, this.uploadNow, this.attachments, this.options);
            }
        }
    }
}
