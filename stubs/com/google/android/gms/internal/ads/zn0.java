// Stand-in for the Mobile Ads offline-ping storage factory.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class zn0 {
    public static xn0 f(Context context) { return new xn0(context); }
}
