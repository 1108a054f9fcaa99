// Stand-in for a one-character matcher (Guava CharMatcher.is).
package com.google.android.gms.internal.ads;

public final class uo0 {
    public final char c;

    public uo0(char c) { this.c = c; }
}
