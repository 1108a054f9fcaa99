// Stand-in for a Mobile Ads broadcast receiver type (hm0) that only appears in signatures.
package com.google.android.gms.internal.ads;

import android.content.BroadcastReceiver;

public abstract class hm0 extends BroadcastReceiver { }
