// Stand-in for the Mobile Ads flag registry: the flag keys and its one-time load.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class gg {
    public static final Object ha = "init_on_bg_thread";
    public static final Object B5 = "delete_offline_db";
    public static final Object J2 = "paidv2_publisher_option";
    public static final Object K2 = "paidv2_user_option";
    private static boolean loaded;

    public static synchronized void a(Context context) { loaded = true; }
}
