// Stand-in for a Mobile Ads listener type (og) that only appears in signatures.
package com.google.android.gms.internal.ads;

public interface og { }
