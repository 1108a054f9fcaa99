package com.jalvibex.library;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Comparison helpers of the SDK.
 */
public final class ComparisonUtils {
    /**
     * Characters of a number in a (lower-cased) logcat header, hexadecimal "0x.." included.
     */
    public static final Set<Character> NUMBER_CHARACTERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'x', 'a', 'b', 'c', 'd', 'e', 'f')));

    private ComparisonUtils() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int compare(long first, long second) {
        return Long.compare(first, second);
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqual(String first, String second) {
        return areEqual(first, second);
    }

    /**
     * True when the spans [aStart, aEnd] and [bStart, bEnd] share a moment.
     */
    public static boolean overlaps(long aStart, long aEnd, long bStart, long bEnd) {
        return aStart <= bEnd && aEnd >= bStart;
    }

    /**
     * True when the span from start to end (the next value's time) reaches into [rangeStart, rangeEnd].
     */
    public static boolean isWithinRange(long start, long end, long rangeStart, long rangeEnd) {
        return overlaps(start, end, rangeStart, rangeEnd);
    }
}
