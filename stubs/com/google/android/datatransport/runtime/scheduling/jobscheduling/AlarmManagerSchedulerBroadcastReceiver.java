// Stand-in for the obfuscated static int that the decompiled SDK reads in a branch nothing takes (not in the real transport-runtime).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
