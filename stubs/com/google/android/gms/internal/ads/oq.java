// Stand-in for a Mobile Ads listener type (oq) that only appears in signatures.
package com.google.android.gms.internal.ads;

public interface oq { }
