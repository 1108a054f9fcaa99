// Stand-in for a splitter on one character (Guava Splitter.on(char).splitToList).
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.List;

public final class u30 {
    private final char separator;

    private u30(char separator) { this.separator = separator; }

    public static u30 s(uo0 matcher) { return new u30(matcher.c); }

    public List<String> A(CharSequence text) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) { parts.add(text.subSequence(start, i).toString()); start = i + 1; }
        }
        parts.add(text.subSequence(start, text.length()).toString());
        return parts;
    }
}
