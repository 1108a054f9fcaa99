// Stand-in for the Mobile Ads paid-event option store: g() clears it, f.e(key) removes one option.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;

public final class ao0 {
    public final Options f;

    private ao0(Context context) { f = new Options(context.getSharedPreferences("ads_paid_options", 0)); }

    public static ao0 f(Context context) { return new ao0(context); }

    public void g() throws java.io.IOException {
        if (!f.prefs.edit().clear().commit()) throw new java.io.IOException("Could not clear the paid-event options");
    }

    public static final class Options {
        final SharedPreferences prefs;

        Options(SharedPreferences prefs) { this.prefs = prefs; }

        public void e(String key) { prefs.edit().remove(key).apply(); }
    }
}
