package com.jalvibex.library;

/**
 * String helper for file names made of a prefix and a number.
 */
public final class Log2 {
    private Log2() {
    }

    public static String concat(String prefix, long value) {
        return prefix + value;
    }
}
