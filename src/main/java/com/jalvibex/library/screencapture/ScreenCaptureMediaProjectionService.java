/*
 * Starts or pauses screen capture for a MediaProjectionHandler that it reads from
 * ScreenCaptureRequestPermissionsActivity's static reference. Callers send intents built by the
 * static factories. onStartCommand reads the start or pause extra and then takes one of three
 * paths: it reports a projection status, sets up the projection after entering the foreground, or
 * opens the permission activity from the current activity. onDestroy tells the handler the service
 * is gone.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.x_2;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.NotificationHelper;
import com.jalvibex.library.util.gui.ViewUtils;

public final class ScreenCaptureMediaProjectionService extends Service {
    /**
     * createStartIntent and createPauseIntent each set one of these extras. createServiceIntent
     * sets neither, so onStartCommand does nothing for it beyond the handler check.
     */
    private static final String sExtraStartProjection = "JalvibexMediaProjectionService:start";
    private static final String sExtraPauseProjection = "JalvibexMediaProjectionService:pause";

    public static Intent createStartIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class)
                .putExtra(sExtraStartProjection, true);
    }

    public static Intent createServiceIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class);
    }

    public static Intent createPauseIntent(Context context) {
        return new Intent(context, ScreenCaptureMediaProjectionService.class)
                .putExtra(sExtraPauseProjection, true);
    }

    @Override public IBinder onBind(Intent intent) {return null;}

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        final MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();

        if (handler != null) {
            handler.onServiceDestroyed();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean shouldStart = intent.getBooleanExtra(sExtraStartProjection, false);
        final boolean shouldPause = intent.getBooleanExtra(sExtraPauseProjection, false);
        final MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        // Without a live handler the request is dropped, and START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        if (handler == null) {
            return Service.START_NOT_STICKY;
        }

        if (shouldStart) {
            if (!handler.hasMediaProjection()) {
                // Below Android 14 this call may already have started the foreground notification.
                final boolean needsExtraForeground = prepareForegroundIfNeeded();
                if (needsExtraForeground) {
                    final Activity ca = AgentCore.getInstance().getCrashMonitor().getCurrentActivity();
                    // The permission activity is opened from the app's current activity with no
                    // transition animation. If that activity can't be used, nothing is shown and
                    // no status is reported.
                    if (ViewUtils.canBeUsed(ca)) {
                        final Intent requestMediaProjectionPermissionIntent =
                                ScreenCaptureRequestPermissionsActivity.getIntent(ca, true);
                        ca.startActivity(requestMediaProjectionPermissionIntent);
                        ca.overridePendingTransition(0, 0);
                    }
                } else {
                    // This stays true, and 1002 is reported, if the handler already holds a
                    // projection by now. Otherwise setUpMediaProjection's success picks 1002 and
                    // its failure picks 1003.
                    boolean didSetUpMediaProjection = true;
                    if (!handler.hasMediaProjection()) {
                        // This puts the service in the foreground before setUpMediaProjection
                        // runs.
                        startForegroundNotification();
                        didSetUpMediaProjection = handler.setUpMediaProjection();
                    }

                    if (didSetUpMediaProjection) {
                        handler.onProjectionStatus(1002, null, false);
                    } else {
                        handler.onProjectionStatus(1003, null, false);
                    }
                }
            } else {
                // When a projection already exists, a start request reports 1002 only if the
                // handler also has a pending start request.
                if (handler.hasMediaProjection() && handler.hasPendingStartRequest()) {
                    handler.onProjectionStatus(1002, null, false);
                }
            }
        } else if (shouldPause) {
            handler.pause();
        }

        return Service.START_NOT_STICKY;
    }

    // Returns true when the user has to be asked for the screen capture permission.
    private boolean prepareForegroundIfNeeded() {
        final MediaProjectionHandler handler = ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler();
        if (handler != null) {
            if (handler.needsPermissionRequest()) {
                return true;
            }

            // Below Android 14 the notification starts here, before any prompt, and a prompt is
            // needed when the handler holds no projection data. From Android 14 on, only
            // needsPermissionRequest can ask for a prompt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForegroundNotification();
                return !handler.hasProjectionData();
            }
        }

        return false;
    }

    private void startForegroundNotification() {
        final NotificationHelper customData = AgentCore.getInstance().getCustomData();
        final Notification notification = customData.buildNotification(this);
        // Without a notification the service stops itself and startForeground is not called.
        if (notification == null) {
            stopSelf();
            return;
        }
        // On Android 10 and later the notification goes through x_2.q; earlier versions call
        // startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            x_2.q(
                    this,
                    customData.getNotificationId(),
                    notification
            );
        } else {
            startForeground(customData.getNotificationId(), notification);
        }
    }
}
