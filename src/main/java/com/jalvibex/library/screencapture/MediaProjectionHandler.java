package com.jalvibex.library.screencapture;

import android.content.Intent;

/**
 * Owner of the media projection, told by the permission activity and the foreground service how
 * the projection request goes. Status codes: 1000 permission granted (data is the result
 * intent), 1001 declined, 1002 projection started, 1003 projection not available.
 */
interface MediaProjectionHandler {
    void onProjectionStatus(int code, Intent data, boolean isFinished);

    void onServiceDestroyed();

    boolean hasMediaProjection();

    boolean setUpMediaProjection();

    boolean hasPendingStartRequest();

    void pause();

    boolean needsPermissionRequest();

    boolean hasProjectionData();
}
