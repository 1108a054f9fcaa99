// Stand-in for Kotlin's outlined three-part string concatenation (not part of the real mp4parser).
package com.googlecode.mp4parsercopy.authoring.tracks.h265;

public final class a_2 {
    public static String k(String first, String second, String third) { return first + second + third; }
}
