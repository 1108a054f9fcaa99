// Stand-in for Kotlin's outlined string concatenation that landed under this renamed package (not part of isoparser).
package com.googlecode.mp4parsercopy.authoring.tracks.h265;

public final class a_2 {
    private a_2() {
    }

    public static String p(String first, String second) {
        return first + second;
    }

    public static String k(String first, String second, String third) {
        return first + second + third;
    }
}
