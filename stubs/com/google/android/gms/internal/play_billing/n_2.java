// Stand-in for Play Billing's internal logger: hands on to android.util.Log.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class n_2 {
    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void e(String tag, String msg) { Log.w(tag, msg); }
}
