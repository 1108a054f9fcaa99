// Stand-in for two Mobile Ads flags (background init, secondary-thread init); both off.
package com.google.android.gms.internal.ads;

public final class hh {
    public static final hh a = new hh();
    public static final hh b = new hh();

    public Object q() { return Boolean.FALSE; }
}
