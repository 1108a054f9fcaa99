// Stand-in for the Mobile Ads adapter creator: creates no adapters.
package com.google.android.gms.internal.ads;

public final class qm { }
