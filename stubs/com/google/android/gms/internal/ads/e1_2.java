// Stand-in for Play Billing's SubscriptionUpdateParams.Builder: its mode and the "no old token" flag (b).
package com.google.android.gms.internal.ads;

public final class e1_2 {
    public final int mode;
    public boolean b;

    public e1_2(int mode) { this.mode = mode; }
}
