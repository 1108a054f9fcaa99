/*
 * Runs one of two actions chosen by the kind code fixed at construction: kind 0 flushes
 * screenshots through JalvibexInternal, kind 1 raises an ANR through AnrMonitor, and any other
 * kind only reads a static field of AlarmManagerSchedulerBroadcastReceiver.
 */
package com.jalvibex.library;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class ActionRunnable implements Runnable {
    public static final int ACTION_UPLOAD = 0;
    public static final int ACTION_ANR = 1;

    /**
     * Final, so a given instance repeats the same action each time it is run.
     */
    public final int kind;

    public ActionRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case ACTION_UPLOAD:
                JalvibexInternal.flushScreenshots();
                break;
            case ACTION_ANR:
                AnrMonitor.raiseAnr();
                break;
            default: {
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
            }
        }
    }
}
