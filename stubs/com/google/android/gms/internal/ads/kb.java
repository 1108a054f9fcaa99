// Stand-in for a Mobile Ads broadcast receiver type (kb) that only appears in signatures.
package com.google.android.gms.internal.ads;

import android.content.BroadcastReceiver;

public abstract class kb extends BroadcastReceiver { }
