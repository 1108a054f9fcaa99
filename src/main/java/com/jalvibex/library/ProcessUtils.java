/*
 * Finds the current process name by matching this pid against the ActivityManager's running
 * processes. Decides whether we are in the main process by comparing that name with the
 * application's declared process name. Every lookup failure makes isMainProcess answer true.
 */
package com.jalvibex.library;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalvibex.library.util.StringUtils;

public class ProcessUtils {
    private static final String TAG = "r3";

    public static String getProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // getRunningAppProcesses can return null. The resulting NullPointerException is
                // caught by the Throwable handler below, logged, and null is returned.
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        } catch (Throwable error) {
            DebugLogger.logError(TAG, "", error);
        }

        return null;
    }

    public static boolean isMainProcess(Context context) {
        String mainProcessName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            mainProcessName = info.applicationInfo.processName;
        } catch (Exception e) {
            // When the package info cannot be read, the process is treated as the main one.
            return true;
        }

        String processName = getProcessName(context);
        // If either name is missing or empty the answer is true, so callers behave as if in the
        // main process.
        if (StringUtils.isNullOrEmpty(processName) ||
                StringUtils.isNullOrEmpty(mainProcessName)) {
            return true;
        }

        return mainProcessName.equals(processName);
    }
}
