/*
 * Builds and posts a single ongoing notification under a fixed id; tapping it opens
 * SendBundleActivity with a Notification trigger source. On Android O and later a channel is
 * created before each build and the builder is tied to it. The title comes from the appearance's
 * text, then its resource id, then the default string. When NotificationSuppression is enabled
 * nothing is built and cancel does nothing.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.ReportingTriggerType;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.StringUtils;

public class NotificationHelper {

    private static final String TAG = "u2";

    /**
     * One fixed id, so each showNotification replaces the previous notification and
     * cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 798952150;

    /**
     * Ensures a missing title resource is logged only once per helper instance.
     */
    private boolean notFoundReported;

    public NotificationHelper() {

    }

    private void createNotificationChannel2(Context ctx) {
        if (ctx == null)  {
            return;
        }

        app.utils.NotificationHelper.noOp();

        NotificationChannel notificationChannel = app.utils.NotificationHelper.createJalvibexChannel(ctx.getString(R.string.jalvibex_lib_name));
        app.utils.NotificationHelper.disableVibration(notificationChannel);
        app.utils.NotificationHelper.disableBadge(notificationChannel);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private Notification.Builder createNotificationBuilder(Context context) {
        if (context == null) {
            return null;
        }

        String notificationTitle = getNotificationTitle(context);
        // setOngoing keeps the notification from being swiped away.
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.jalvibex_anteater_icon_white)
                .setContentTitle(notificationTitle)
                .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                .setOngoing(true);

        // The manufacturer check has no effect on the builder.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {

        } else {

        }
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);

        // The channel id is set only where buildNotification also creates the channel, which is O
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.utils.NotificationHelper.setJalvibexChannelId(notificationBuilder);
        }

        Intent resultIntent = SendBundleActivity.getIntent(context, null,
                new CreateIssueRequest.Source(ReportingTriggerType.Notification.toString()));

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE is added only on R and later; older versions get FLAG_UPDATE_CURRENT
        // alone.
        int mutableFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mutableFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each build updates the same pending
        // intent's extras rather than making a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder;
    }

    private String getNotificationTitle(Context ctx) {
        if (ctx == null) {
            return "";
        }

        String title = ctx.getString(R.string.jalvibex_notification_report_title);
        JalvibexAppearance appearance = AgentCore.getInstance().getAppearance();
        if (appearance == null) {
            return title;
        }

        if (!StringUtils.isNullOrEmpty(appearance.NotificationTitle)) {
            return appearance.NotificationTitle;
        }

        // A resource id that is null or 0 falls back to the default title.
        if (!(appearance.NotificationTitleResId != null && appearance.NotificationTitleResId != 0)) {
            return title;
        }

        try {
            title = ctx.getString(appearance.NotificationTitleResId);
        } catch (Resources.NotFoundException e) {
            // On a missing resource the default title is kept, and the error is logged once.
            if (!notFoundReported) {
                DebugLogger.logError(TAG, "Failed to find notification with id " + appearance.NotificationTitleResId, e);
                notFoundReported = true;
            }
        }

        return title;
    }

    public static boolean canPostNotifications(Context context) {
        // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; below that it is
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ForegroundServicePermissions.hasPermission(context, "android.permission.POST_NOTIFICATIONS");
        }
        return true;
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public void cancelNotification(Context context) {
        if (NotificationSuppression.isEnabled()) {
            return;
        }

        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressLint("NewApi")
    public void showNotification(Context context) {
        // buildNotification covers a null context and suppression, so a null result simply skips
        // posting.
        Notification notification = buildNotification(context);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public Notification buildNotification(Context context) {
        if (context == null) {
            return null;
        }

        if (NotificationSuppression.isEnabled()) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before the builder tags itself with its id on O and later.
            createNotificationChannel2(context);
        }

        Notification.Builder builder = createNotificationBuilder(context);
        if (builder == null) {
            return null;
        }

        Notification notification;

        notification = builder.build();

        return notification;
    }
}
