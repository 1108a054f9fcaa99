// Stand-in for the Mobile Ads offline-ping storage: a preferences file that d(enabled) clears.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class xn0 {
    private final Context context;

    public xn0(Context context) { this.context = context; }

    public void d(boolean enabled) {
        context.getSharedPreferences("ads_offline_pings", 0).edit().clear().putBoolean("enabled", enabled).apply();
    }
}
