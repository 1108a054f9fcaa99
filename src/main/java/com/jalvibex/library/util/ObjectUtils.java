package com.jalvibex.library.util;

/**
 * Object helpers of the SDK.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * A key for this very instance: its class name and identity hash.
     */
    public static String getInstanceKey(Object object) {
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
