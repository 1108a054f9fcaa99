/*
 * Static wrappers over notification channels, Notification.Builder, Configuration and
 * Context.registerReceiver; apart from noOp, each method makes exactly one platform call and keeps
 * no state. Channel ids are string literals repeated across methods, so createOfflineChannel and
 * getOfflineChannel must stay in step, as must the two Jalvibex methods.
 */
package app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.google.android.gms.internal.ads.hm0;
import com.google.android.gms.internal.ads.kb;

public abstract class NotificationHelper {
    public static void disableVibration(NotificationChannel channel) { channel.enableVibration(false); }

    public static void registerNotExportedKbReceiver(Context context, kb receiver, IntentFilter filter) {
        // Flag 4 is Context.RECEIVER_NOT_EXPORTED, so other apps cannot deliver broadcasts to this
        // receiver; the other registrations passing 4 below behave the same way.
        context.registerReceiver(receiver, filter, 4);
    }

    public static void disableBadge(NotificationChannel channel) { channel.setShowBadge(false); }

    public static void registerNotExportedKbReceiverAlt(Context context, kb receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    public static NotificationChannel createOfflineChannel(int importance) {
        return new NotificationChannel("offline_notification_channel", "AdMob Offline Notifications", importance);
    }

    /**
     * Returns null if no channel with this id has been created with the manager.
     */
    public static NotificationChannel getOfflineChannel(NotificationManager manager) {
        return manager.getNotificationChannel("offline_notification_channel");
    }

    public static NotificationChannel createJalvibexChannel(String name) {
        // Importance 2 is NotificationManager.IMPORTANCE_LOW. The id must match setJalvibexChannelId
        // or posted notifications have no channel.
        return new NotificationChannel("JalvibexChannel_12345", name, 2);
    }

    public static Intent registerForStickyIntent(Context context, IntentFilter filter) {
        // A null receiver registers nothing; the call just returns the current sticky broadcast
        // matching the filter, or null if there is none.
        return context.registerReceiver(null, filter, 4);
    }

    public static void noOp() {}

    /**
     * Must equal the id used in createJalvibexChannel.
     */
    public static void setJalvibexChannelId(Notification.Builder builder) { builder.setChannelId("JalvibexChannel_12345"); }

    public static void disableLights(NotificationChannel channel) { channel.enableLights(false); }

    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 2 is Context.RECEIVER_EXPORTED, so broadcasts from other apps reach this receiver
        // too.
        context.registerReceiver(receiver, filter, 2);
    }

    public static void registerNotExportedKbReceiverLegacy(Context context, kb receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    public static void registerNotExportedHmReceiver(Context context, hm0 receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, 4);
    }

    /**
     * A plain field write on the given Configuration object; it changes no system setting by
     * itself.
     */
    public static void setColorMode(Configuration configuration, int value) { configuration.colorMode = value; }
}
