package com.jalvibex.library;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Runtime permission checks of the SDK.
 */
public final class ForegroundServicePermissions {
    private ForegroundServicePermissions() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
