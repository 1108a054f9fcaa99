package com.jalvibex.library;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What kind of device and app install the SDK runs in.
 */
public final class DeviceClass {
    private DeviceClass() {
    }

    public static boolean isWearDevice() {
        Context context = AppContextHolder.getApplication();
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isInstantApp() {
        Context context = AppContextHolder.getApplication();
        return context != null && context.getPackageManager().isInstantApp();
    }
}
